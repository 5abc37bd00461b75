package io.live4.camera.pilot.api;

/**
 * Interface for commands with numeric ordinal
 */
interface Command {
    // Parameter delimiters
    String PAR = "&par=",   // for integer values
            STR = "&str=",  // for string values
            URI = "?custom=1&cmd="; // HTTP request main part

    // Get command number as string
    String getCmd();

    // Format command - construct HTTP request part
    String uri();
}
