/*
 * Helpers for grouping and copying AVFrame objects. bufferUntilHasAV cuts the stream into time
 * windows and uses hasVideoAndAudio to decide when a group of windows is emitted as one flat list.
 * cloneFrame copies a frame's metadata and payload through an Allocator.
 */
package io.live4.transcoder

import com.github.davidmoten.rx.Transformers
import com.google.common.collect.Iterables
import com.vg.live.video.AVFrame
import com.vg.live.worker.Allocator
import com.vg.util.Utils
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import org.jcodec.codecs.h264.mp4.AvcCBox
import org.jcodec.containers.mp4.boxes.Header
import rx.Observable

object Codecs {

    /**
     * Ticks per second for timestamps counted in microseconds.
     */
    const val MICROSEC_TIMESCALE : Long = 1000000
    // avcC box that always reports 4-byte NAL length prefixes
    val NLS4: AvcCBox = object : AvcCBox(Header("avcc")) {
        override fun getNalLengthSize(): Int {
            return 4
        }
    }

    /**
     * The bufferUntil predicate is checked on each time window: windows accumulate until one holds
     * both kinds of frame, then the group is flattened into one list, and a lone window passes
     * unchanged. Empty windows become empty lists and are dropped by the filter.
     */
    fun bufferUntilHasAV(frames: Observable<AVFrame>, bufferTimeMsec: Long): Observable<List<AVFrame>> {
        val obs = frames
                .buffer(bufferTimeMsec, TimeUnit.MILLISECONDS)
                .compose(Transformers.bufferUntil { hasVideoAndAudio(it) })
                .map { l -> if (l.size == 1) l[0] else Utils.list<AVFrame>(Iterables.concat(l)) }
                .filter { l -> !l.isEmpty() }

        return obs
    }

    /**
     * Counts distinct type values among video and audio frames, so a window of frames V, V, A
     * gives two types and true, while V, V gives one type and false.
     */
    fun hasVideoAndAudio(list: List<AVFrame>) =
            2 == list.asSequence().filter({ it.isVideo || it.isAudio }).map { it.type }.distinct().count()

    /**
     * A video frame whose isIFrame is true is reported as "I". Every other frame keeps its own
     * type.
     */
    internal fun frameType(f: AVFrame) = if ("V" == f.type && f.isIFrame) "I" else f.type

    fun dataFrame(buf: ByteBuffer): AVFrame {
        val f = AVFrame("F", 0, buf.remaining())
        f.set_data(buf)
        return f
    }

    fun cloneFrame(frame:AVFrame, allocator: Allocator):AVFrame{
        val c = AVFrame(frame.type, frame.streamOffset, frame.dataSize, frame.isIFrame)
        c.pts = frame.pts
        c.dts = frame.dts
        c.duration = frame.duration;
        c.timescale = frame.timescale
        c.sps = frame.sps
        c.spsBuf = frame.spsBuf
        c.pps = frame.pps
        c.ppsBuf = frame.ppsBuf
        c.adtsHeader = frame.adtsHeader
        c.trackId = frame.trackId
        c.dim = frame.dim
        // A released payload is not copied. The clone gets the same RELEASED marker, so it is
        // still seen as released by identity checks.
        if ( frame.get_data() !== Allocator.RELEASED )
            c.set_data(allocator.copy(frame.data()))
        else
            c.set_data(Allocator.RELEASED)
        return c
    }

}
