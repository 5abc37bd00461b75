/*
 * Filter that keeps only onInputBufferAvailable events, which mark a free decoder input slot.
 */
package com.vg.android

import rx.functions.Func1

object RxCodecRenderFramesInputReady : Func1<CodecEvent, Boolean> {
    override fun call(event: CodecEvent): Boolean {
        return "onInputBufferAvailable" == event.action
    }
}
