/*
 * Returns each output buffer index to its codec with render set to true, so the frame is drawn to
 * the configured surface. An IllegalStateException is logged and swallowed.
 */
package com.vg.android

import rx.functions.Action1

object RxCodecRenderFramesOutputRelease : Action1<CodecEvent> {
    override fun call(event: CodecEvent) {
        try {
            event.codec.releaseOutputBuffer(event.index, true)
        } catch (e: IllegalStateException) {
            RxCodec.log.error("releaseOutputBuffer error {}", e.toString())
        }
    }
}
