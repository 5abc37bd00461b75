/*
 * Top-level helpers for the transcoder. They provide sentinel frames with no payload and a 16-bit
 * PCM stereo-to-mono downmix. They release a MediaCodec off the caller's thread and turn 4-byte
 * length-prefixed NAL units into start-code form. Two pacing operators delay each item so items
 * leave at the rate their timestamps imply. Each pacing operator keeps its clock in one Func1 used
 * by concatMap, so items pass through it strictly one at a time and in order.
 */
@file:JvmName("CodecsKt")

package io.live4.transcoder

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaFormat
import com.vg.android.CodecEvent
import com.vg.live.video.AVFrame
import com.vg.live.worker.Allocator
import com.vg.util.Buffers
import com.vg.util.TimeUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory
import rx.Completable
import rx.Observable
import rx.Subscription
import rx.functions.Func1
import rx.schedulers.Schedulers

private val log = LoggerFactory.getLogger(Codecs::class.java)

/**
 * Sentinel frame with payload Allocator.RELEASED and a timescale of 1 rather than 0. Its toString
 * gives a readable name in logs.
 */
@JvmField
val EMPTY_FRAME = object : AVFrame("EMPTY", -1, 0){
    override fun toString(): String {
        return "Codecs.EMPTY_FRAME"
    }
}.apply {
    this.set_data(Allocator.RELEASED)
    this.timescale = 1
}

@JvmField
val END_OF_STREAM = object : AVFrame("END", -1, 0){
    override fun toString(): String {
        return "Codecs.END_OF_STREAM"
    }
}.apply {
    this.set_data(Allocator.RELEASED)
    this.timescale = 1
}


/**
 * A format without a "pcm-encoding" key is treated as 16-bit.
 */
fun is16BitStereo(format: MediaFormat): Boolean {
    val is16 = !format.containsKey("pcm-encoding") || format.getInteger("pcm-encoding") == AudioFormat.ENCODING_PCM_16BIT
    val isStereo = format.getInteger("channel-count") == 2
    return is16 && isStereo
}

/**
 * Reads native-order 16-bit samples in pairs and writes their average over the front of the same
 * buffer. The write cursor moves one sample for every two read, so it never overtakes unread data.
 * The remaining bytes must hold whole stereo pairs.
 */
fun inplaceStereoToMono(data: ByteBuffer): ByteBuffer {
    val dst = data.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer()
    val src = data.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer()
    while (src.hasRemaining()) {
        // The Short operands add as Int, so 32767 + 32767 gives 65534 / 2 = 32767 without
        // overflow. L=1000 with R=-2000 gives -500.
        val mono: Short = ((src.get() + src.get()) / 2).toShort()
        dst.put(mono)
    }
    // The limit shrinks to half the original byte count, at 2 bytes per mono sample. The position
    // is unchanged.
    data.limit(data.position() + dst.position() * 2)
    return data
}

/**
 * Returns at once. release() runs later on a fresh thread.
 */
fun releaseCodec(codec: MediaCodec): Subscription {
    return Completable.fromAction { codec.release() }
            .subscribeOn(Schedulers.newThread())
            .subscribe()
}

/**
 * Rewrites each length-prefixed NAL unit into dst, replacing its 4-byte length with the start code
 * from putInt(1). The output is exactly as long as the input. Both buffers are duplicated, so
 * neither position moves.
 */
fun mp4toAnnexB(src: ByteBuffer, dst: ByteBuffer) {
    val d = dst.duplicate()
    val c = src.duplicate()
    // Stops once fewer than 4 bytes are left for a length field.
    while (c.remaining() >= 4) {
        val len = c.int
        d.putInt(1)
        d.put(Buffers.subBuf(c, c.position(), len))
        c.position(c.position() + len)
    }
}

/**
 * groupBy gives video and non-video frames separate Func1 instances, so each group paces against
 * its own clock.
 */
fun realtimeAV(frames: Observable<AVFrame>, tag: String): Observable<AVFrame> {
    return frames
            .groupBy { it.isVideo }
            .flatMap { g ->
                g.concatMap(object : Func1<AVFrame, Observable<out AVFrame>> {

                    var start = 0L
                    var startPts = 0L

                    override fun call(f: AVFrame): Observable<out AVFrame> {
                        val now = System.currentTimeMillis()
                        // The anchor is set on the first frame, and again whenever pts goes
                        // backwards.
                        if (start == 0L || f.pts < startPts) {
                            log.debug("start or pts jump {} {}", f.type, f.pts)
                            start = now
                            startPts = f.pts
                        }
                        val elapsed = now - start
                        // Example: startPts 0, pts 90000 at timescale 90000 gives 1000 ms. With
                        // 400 ms elapsed, the delay is 600 ms.
                        var delay = TimeUtil.convertTimescale(f.pts - startPts, f.timescale, 1000)
                        val duration = TimeUtil.convertTimescale(f.duration, f.timescale, 1000)
                        delay -= elapsed
                        // The anchor is reset and the frame sent immediately when it is late or
                        // due within 1 ms. It is also reset when it lies more than two frame
                        // durations ahead; with a 33 ms duration, a 100 ms delay is treated as a
                        // jump.
                        if (delay > duration * 2 || delay <= 1) {
                            start = now
                            startPts = f.pts
                            delay = 0
                        }
                        return if (delay > 1) Observable.just(f).delay(delay, TimeUnit.MILLISECONDS)
                        else Observable.just(f)
                    }
                })
            }
}

fun realtimeCE(events: Observable<CodecEvent>, tag: String, resetOnLag:Boolean): Observable<CodecEvent> {
    return events
            .concatMap(object : Func1<CodecEvent, Observable<out CodecEvent>> {

                var start = 0L
                var startPts = 0L
                var prevPts = 0L

                override fun call(f: CodecEvent): Observable<out CodecEvent> {
                    // The wall clock is kept in microseconds to match presentationTimeUs.
                    val now = System.nanoTime() /1000
                    // Re-anchors when pts moves more than one second from the previous event in
                    // either direction.
                    if (start == 0L || Math.abs(f.bufferInfo.presentationTimeUs - prevPts) > 1000000) {
                        log.debug("{} start or pts jump {}", tag, f.bufferInfo.presentationTimeUs)
                        start = now
                        startPts = f.bufferInfo.presentationTimeUs
                    }
                    prevPts = f.bufferInfo.presentationTimeUs
                    val elapsed = now - start
                    var delay = f.bufferInfo.presentationTimeUs - startPts - elapsed
                    // The delay is already negative, so this event goes out immediately either
                    // way. Re-anchoring makes later events pace from now instead of bursting out
                    // until they catch up.
                    if (delay < 0 && resetOnLag) {
                        start = now
                        startPts = f.bufferInfo.presentationTimeUs
                    }
                    return if (delay > 1) Observable.just(f).delay(delay, TimeUnit.MICROSECONDS)
                    else Observable.just(f)
                }
            })
}

fun hmsms(f: AVFrame): String {
    // Avoids the conversion when pts or timescale is zero.
    if (f.pts == 0L || f.timescale == 0L) return "00:00:00.000"
    return TimeUtil.hmsms(TimeUtil.convertTimescale(f.pts, f.timescale, 1000))
}
