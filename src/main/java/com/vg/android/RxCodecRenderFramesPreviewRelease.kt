/*
 * Returns the allocator-owned data of video frames (type "V") once they are handled. Other frame
 * types, such as the "F" config frames built by the SPS/PPS injector, are left alone.
 */
package com.vg.android

import com.vg.live.video.AVFrame
import com.vg.live.worker.Allocator
import rx.functions.Action1

class RxCodecRenderFramesPreviewRelease(private val allocator: Allocator) : Action1<AVFrame> {
    override fun call(frame: AVFrame) {
        if ("V" == frame.type) {
            allocator.releaseData(frame)
        }
    }
}
