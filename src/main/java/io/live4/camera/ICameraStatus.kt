package io.live4.camera

/**
 * Read-only camera state: video format, a frame rate that may be null, time counters, video count,
 * mode and recording flag.
 */
interface ICameraStatus {
    val videoStandard: VideoStandard
    val videoResolution: VideoResolution
    val fps: FPS?
    val seconds: Int
    val secondsRemaining: Int
    val videos: Int
    val mode: Int
    val subMode: Int
    val isRecording: Boolean
    fun hasLivePreview(): Boolean
}//interface ICameraStatus
