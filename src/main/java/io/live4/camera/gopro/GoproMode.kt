/*
 * Lists the GoPro camera modes as constants, ending with UNKNOWN.
 */
package io.live4.camera.gopro

enum class GoproMode {
    Video,
    Photo,
    Multishot,
    Playback,
    Setup,
    Audio,
    Timelapse,
    Burst,
    Broadcast,
    UNKNOWN
}
