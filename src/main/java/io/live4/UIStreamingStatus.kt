package io.live4

/**
 * The live screen's streaming state: the core's states, and prepare, when the screen waits for the
 * user to go live.
 */
enum class UIStreamingStatus {
    off, prepare, starting, live, paused, stopping
}
