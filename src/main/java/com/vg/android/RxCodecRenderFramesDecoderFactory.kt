/*
 * Defers decoder creation and configuration into an Observable that runs on the Android main
 * thread when subscribed. It emits the single configured MediaCodec, or an error if creation or
 * configure throws.
 */
package com.vg.android

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1

object RxCodecRenderFramesDecoderFactory : Func1<Pair<Surface, MediaFormat>, Observable<MediaCodec>> {
    override fun call(param: Pair<Surface, MediaFormat>): Observable<MediaCodec> {
        return Observable
                .fromCallable(RxCodecRenderFramesDecoderConfigurer(param))
                .subscribeOn(AndroidSchedulers.mainThread())
    }
}
