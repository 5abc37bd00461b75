package io.live4.camera.pilot.api;

/**
 * Interface for every command enum class
 */
public
interface CommandEnum {
    // Parameter delimiter
    String PAR = "&par=",   // for integer values
            URI = "?custom=1&cmd=";

    // Extract object name
    String name();
    // Format command - construct HTTP request part
    String uri();
}
