/*
 * Splits decoded PCM audio frames into buffers of at most bufferSize bytes, each stamped with a
 * presentation time in microseconds. A frame larger than bufferSize is cut into chunks. Each chunk
 * is copied through the allocator, and the source frame is then released. A frame that fits is
 * passed on with its own buffer and its converted pts.
 */
package com.vg.android

import com.vg.live.video.AVFrame
import com.vg.live.worker.Allocator
import com.vg.util.Buffers
import com.vg.util.TimeUtil
import java.nio.ByteBuffer
import rx.Observable
import rx.functions.Func1
import io.live4.transcoder.Codecs

class RxCodecPcmAudioUsec(private val bufferSize: Int, private val allocator: Allocator,
                          private val bytesPerSample: Int, private val channels: Int, private val sampleRate: Int) : Func1<AVFrame, Observable<Usec<ByteBuffer>>> {
    override fun call(frame: AVFrame): Observable<Usec<ByteBuffer>> {
        return if (frame.data().remaining() > bufferSize) {
            // split into chunks of at most bufferSize, each stamped with its own pts
            val nextPts = longArrayOf(TimeUtil.convertTimescale(frame.pts, frame.timescale, Codecs.MICROSEC_TIMESCALE))
            // nextPts is a one-element array so that the map lambda can advance the running
            // timestamp from chunk to chunk.
            val events = Buffers.split(frame.data(), bufferSize).map { it ->
                val e = Usec(nextPts[0], allocator.copy(it))
                // Each chunk advances the pts by its sample count, converted from the sampleRate
                // timescale to microseconds. For example, 4096 bytes at 2 bytes per sample and 2
                // channels is 1024 samples, which at 44100 Hz adds about 23220 µs.
                nextPts[0] += TimeUtil.convertTimescale((it.remaining() / bytesPerSample / channels).toLong(), sampleRate, 1000000);
                e
            }
            // The source frame is released only after every chunk has been copied out of it.
            allocator.releaseData(frame)
            Observable.from(events)
        } else {
            val pts = TimeUtil.convertTimescale(frame.pts, frame.timescale, Codecs.MICROSEC_TIMESCALE)
            val data = frame._data!!
            Observable.just(Usec(pts, data))
        }
    }

}
