/*
 * Turns a configured MediaCodec into its stream of callback events, which stops when doneSignal
 * emits. Errors are logged and swallowed by RxCodecRenderFramesCodecError1. The stream subscribes
 * on a new thread and unsubscribes on the Android main thread.
 */
package com.vg.android

import android.media.MediaCodec
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1
import rx.schedulers.Schedulers

class RxCodecRenderFramesCodecEvents(private val doneSignal: Observable<*>) : Func1<MediaCodec, Observable<CodecEvent>> {
    override fun call(codec: MediaCodec): Observable<CodecEvent> {
        return RxCodec.startCodec(codec)
                .takeUntil(doneSignal)
                .onErrorResumeNext(RxCodecRenderFramesCodecError1)
                .subscribeOn(Schedulers.newThread())
                .unsubscribeOn(AndroidSchedulers.mainThread())
    }
}
