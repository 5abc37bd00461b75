/*
 * Re-encodes one group of decoded PCM events to AAC. The group key, as built by StreamFormatKey,
 * gives the source sample rate and channel count. Each event becomes a raw audio frame, and the
 * stream goes to RxCodec.pcmAudioAsAAC with those values.
 */
package com.vg.android

import com.vg.live.video.AVFrame
import com.vg.live.worker.Allocator
import rx.Observable
import rx.functions.Func1
import rx.observables.GroupedObservable

internal class PcmGroupToAacFunc(
        private val allocator: Allocator
) : Func1<GroupedObservable<Pair<Int, Int>, CodecEvent>, Observable<AVFrame>> {

    override fun call(decodedAudioGroup: GroupedObservable<Pair<Int, Int>, CodecEvent>): Observable<AVFrame> {
        val streamFormat = decodedAudioGroup.key

        val (sourceFrequency, channels) = streamFormat

        val rawAudio = decodedAudioGroup.map { event -> RxCodec.toRawAudioFrame(event) }

        return RxCodec.pcmAudioAsAAC(rawAudio, sourceFrequency, channels, allocator)
    }

}
