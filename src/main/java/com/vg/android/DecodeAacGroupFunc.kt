/*
 * Decodes one group of AAC frames that share an ADTS header, using a decoder dedicated to that
 * group. On subscription, Observable.using starts the decoder from the group key and runs
 * RxCodec.decodeAudio over the group's frames. It releases the decoder when the stream terminates
 * or is unsubscribed.
 */
package com.vg.android

import android.media.MediaCodec
import com.vg.live.video.ADTSHeader
import com.vg.live.video.AVFrame
import com.vg.live.worker.Allocator
import io.live4.transcoder.releaseCodec
import rx.Observable
import rx.functions.Action1
import rx.functions.Func0
import rx.functions.Func1
import rx.observables.GroupedObservable

internal class DecodeAacGroupFunc(
        private val allocator: Allocator
) : Func1<GroupedObservable<ADTSHeader, AVFrame>, Observable<CodecEvent>> {

    override fun call(t: GroupedObservable<ADTSHeader, AVFrame>): Observable<CodecEvent> {

        val group = t
        val adtsHeader = group.key
        return Observable.using(
                Func0 { RxCodec.startAACDecoder(adtsHeader!!) },
                Func1 { audioCodec ->
                    RxCodec.decodeAudio(group, audioCodec, allocator)
                },
                Action1<MediaCodec> { releaseCodec(it) }
        )
    }

}
