/*
 * Logs each preview frame at debug level and hands its data back to the allocator, so the frame
 * goes no further.
 */
package io.live4.camera.pilot

import com.vg.live.video.AVFrame
import com.vg.live.worker.Allocator

import rx.functions.Action1

class DropPreviewFrame(private val allocator: Allocator) : Action1<AVFrame> {

    override fun call(frame: AVFrame) {
        PilotCamera.log.debug("drop preview frame {}", frame)
        allocator.releaseData(frame)
    }
}
