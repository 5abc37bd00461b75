/*
 * Logs the throwable as "codec error1" and swaps the failed stream for an empty one, so that the
 * error completes the stream quietly.
 */
package com.vg.android

import rx.Observable
import rx.functions.Func1

object RxCodecRenderFramesCodecError1 : Func1<Throwable, Observable<out CodecEvent>> {
    override fun call(t: Throwable): Observable<CodecEvent> {
        RxCodec.log.error("codec error1 {}", t.toString())
        return Observable.empty()
    }
}
