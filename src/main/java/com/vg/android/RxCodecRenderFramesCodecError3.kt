/*
 * Logs the throwable as "codec error3" and returns an empty stream, so that the error ends the
 * stream without propagating.
 */
package com.vg.android

import rx.Observable
import rx.functions.Func1

object RxCodecRenderFramesCodecError3 : Func1<Throwable, Observable<out CodecEvent>> {
    override fun call(t: Throwable): Observable<CodecEvent> {
        RxCodec.log.error("codec error3 {}", t.toString())
        return Observable.empty()
    }
}
