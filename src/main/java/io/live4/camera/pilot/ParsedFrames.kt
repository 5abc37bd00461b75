/*
 * Routes each group of camera frames by its key: "V" groups become H.264 frames using the
 * profile's PPS, SPS and fps, "A" groups are size-checked and turned into PCM audio frames, and
 * any other key has its buffers released and emits nothing.
 */
package io.live4.camera.pilot

import com.vg.live.video.AVFrame

import io.live4.camera.LRVProfile

import rx.Observable
import rx.functions.Func1
import rx.observables.GroupedObservable

/**
 * camera and profile are public because AudioBufferSizeFilter and ReleaseFrameBuffer read the
 * allocator and sample rate through this object.
 */
class ParsedFrames(val camera: PilotCamera, val profile: LRVProfile) : Func1<GroupedObservable<String, FrameByteBuffer>, Observable<AVFrame>> {

    override fun call(frames: GroupedObservable<String, FrameByteBuffer>): Observable<AVFrame> {
        val frameType = frames.getKey()
        PilotCamera.log.debug("frameType {}", frameType)
        if ("V" == frameType) {
            return PilotAutoFrames.h264frames(frames.map(FrameBuffer), profile.ppsHex, profile.spsHex, profile.fps)
        }
        if ("A" == frameType) {
            val audio = frames.map(AudioBuffer).filter(AudioBufferSizeFilter(this))
            return camera.pcmAudioFrames(audio, profile)
        }
        // unknown frame types: release their buffers and emit nothing
        return frames.doOnNext(ReleaseFrameBuffer(this)).ignoreElements().cast(AVFrame::class.java)
    }
}
