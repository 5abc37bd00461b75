/*
 * Five streaming states: off, starting, live, paused and stopping.
 */
package io.live4.core;

public enum StreamingStatus {
    off,
    starting,
    live,
    paused,
    stopping
}
