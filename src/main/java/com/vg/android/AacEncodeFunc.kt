/*
 * Turns a stream of timestamped PCM chunks into AAC frames using the given encoder. The chunks go
 * through RxCodec.encode, and its shared output splits two ways. One branch rebuilds an ADTS
 * header each time the output format changes. The other keeps the encoded data, reordered by
 * timestamp. combineLatest joins the two, stamping each frame with the latest header, a
 * sample-rate timescale and a fixed AAC frame duration.
 */
package com.vg.android

import android.media.MediaCodec
import com.google.common.base.Preconditions
import com.vg.live.video.ADTSHeader
import com.vg.live.video.AVFrame
import com.vg.live.worker.Allocator
import com.vg.util.TimeUtil
import java.nio.ByteBuffer
import java.util.Collections
import org.jcodec.codecs.aac.ObjectType
import org.jcodec.common.io.BitReader
import rx.Observable
import rx.functions.Func1
import rx.functions.Func2
import io.live4.transcoder.Codecs

internal class AacEncodeFunc(
        private val audioSamples: Observable<Usec<ByteBuffer>>,
        private val bufferSize: Int,
        private val alloc: Allocator,
        private val sampleRate: Int
) : Func1<MediaCodec, Observable<AVFrame>> {

    override fun call(audioEncoder: MediaCodec): Observable<AVFrame> {
        // A chunk larger than bufferSize makes checkArgument throw IllegalArgumentException, which
        // ends the stream with an error.
        val samples = audioSamples
                .doOnNext { input ->
                    Preconditions.checkArgument(input.value.remaining() <= bufferSize, "audio buffer overflow @%s expected %s actual %s", input.uSec, bufferSize, input.value.remaining())
                }
        // share() is needed because both branches below subscribe to events; without it, each
        // subscription would run a separate encode loop on the same codec.
        val events = RxCodec.encode(samples, audioEncoder, alloc)
                .share()

        val headers = events
                .map { codecEvent -> codecEvent.format }
                .distinctUntilChanged()
                .map { mediaFormat ->
                    RxCodec.log.debug("media format {}", mediaFormat)
                    // csd-0 holds the AudioSpecificConfig: the object type is read first, then a
                    // 4-bit sampling-frequency index and a 4-bit channel configuration.
                    val audioSpecificConfig = BitReader.createBitReader(mediaFormat.getByteBuffer("csd-0"))
                    val objectType = ADTSHeader.readObjectType(audioSpecificConfig)
                    val samplingIndex = audioSpecificConfig.readNBit(4)
                    val channelConfig = audioSpecificConfig.readNBit(4)

                    ADTSHeader.createADTS(ObjectType.values()[objectType], samplingIndex, channelConfig)
                }

        // Codec-config buffers and events emitted before any output format was known are dropped.
        // Each batch of 10 is sorted by pts, so ordering holds only within a batch.
        val encodedAudio = events
                .filter { input -> !input.isCodecConfig && input.format != null }
                .buffer(10)
                .concatMap { input: MutableList<CodecEvent> ->
                    Collections.sort(input, { first, second ->
                        first.ptsUs().compareTo(second.ptsUs())
                    })
                    Observable.from(input)
                }

        // combineLatest emits only once both branches have emitted. From then on, each encoded
        // frame is paired with the most recent header.
        return Observable
                .combineLatest(
                        encodedAudio,
                        headers,
                        Func2<CodecEvent, ADTSHeader, AVFrame> { input, header ->
                            val result = AVFrame.audio(0, input.data.remaining())
                            result.set_data(input.data)
                            // The pts is expressed in sampleRate units, so pts, duration and
                            // timescale share one clock.
                            result.setPts(TimeUtil.convertTimescale(input.ptsUs(), Codecs.MICROSEC_TIMESCALE, sampleRate))
                            result.setDuration(RxCodec.AAC_FRAME_DURATION.toLong())
                            result.setTimescale(sampleRate.toLong())
                            result.setAdtsHeader(header)
                            result
                        }
                );
    }

}
