/*
 * Filter that keeps only onOutputBufferAvailable events, which mark a decoded output buffer ready.
 */
package com.vg.android

import rx.functions.Func1

object RxCodecRenderFramesOutputReady : Func1<CodecEvent, Boolean> {
    override fun call(event: CodecEvent): Boolean {
        return "onOutputBufferAvailable" == event.action
    }
}
