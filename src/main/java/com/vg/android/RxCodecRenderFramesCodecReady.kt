/*
 * Observes codec events for logging only: it writes the new output format at debug level on
 * onOutputFormatChanged and ignores every other event.
 */
package com.vg.android

import rx.functions.Action1

/** 函數用來log codec 的狀態 */
object RxCodecRenderFramesCodecReady : Action1<CodecEvent> {
    override fun call(event: CodecEvent) {
        if ("onOutputFormatChanged" == event.action) {
            RxCodec.log.debug("onOutputFormatChanged {}", event.format)
        }
    }
}
