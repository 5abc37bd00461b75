/*
 * Logs an error in the frame stream as "codec error2" and replaces the stream with an empty one,
 * ending it quietly.
 */
package com.vg.android

import com.vg.live.video.AVFrame
import rx.Observable
import rx.functions.Func1

object RxCodecRenderFramesPreviewError : Func1<Throwable, Observable<out AVFrame>> {
    override fun call(t: Throwable): Observable<AVFrame> {
        RxCodec.log.error("codec error2 {}", t.toString())
        return Observable.empty()
    }
}
