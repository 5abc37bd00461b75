package com.vg.live.video

import com.vg.util.TimeUtil
import org.jcodec.codecs.h264.H264Utils
import rx.Emitter
import rx.Observable
import java.util.ArrayDeque

object AVFrameUtil {

    /** Video frames without SPS/PPS get the last ones seen; TS and UDP frames carry them on key frames only. */
    fun populateSpsPps(frames: Observable<AVFrame>): Observable<AVFrame> = Observable.defer {
        var last: AVFrame? = null
        frames.map { f ->
            if (f.isVideo) {
                val l = last
                if (f.spsBuf != null && f.ppsBuf != null) {
                    last = f
                } else if (l != null) {
                    if (f.sps == null) f.sps = l.sps
                    if (f.pps == null) f.pps = l.pps
                    if (f.spsBuf == null) f.spsBuf = l.spsBuf
                    if (f.ppsBuf == null) f.ppsBuf = l.ppsBuf
                }
            }
            f
        }
    }

    /** Each frame lasts until the next frame of the stream starts; the last keeps what it had. */
    fun populateDuration(frames: Observable<AVFrame>): Observable<AVFrame> = frames
            .buffer(2, 1)
            .map { pair ->
                if (pair.size == 2) {
                    pair[0].duration = pair[1].pts - pair[0].pts
                }
                pair[0]
            }

    /** pts becomes the running sum of the durations, per media type. */
    fun ptsFromDuration(frames: Observable<AVFrame>): Observable<AVFrame> = Observable.defer {
        val next = HashMap<String, Long>()
        frames.map { f ->
            val pts = next[f.type] ?: 0L
            f.pts = pts
            next[f.type] = pts + f.duration
            f
        }
    }

    /** Wall-clock time of each frame: the start plus its pts in ms plus the lag. */
    fun wctsFromPts(frames: Observable<AVFrame>, startWallClockMs: Long, lagMs: Long): Observable<AVFrame> = frames.map { f ->
        val ptsMs = if (f.timescale > 0) TimeUtil.convertTimescale(f.pts, f.timescale, 1000L) else 0L
        f.wcts = startWallClockMs + ptsMs + lagMs
        f
    }

    /** Merges the audio (the stream it is applied to) with the video in presentation-time order. */
    fun interleaveAudioVideo(video: Observable<AVFrame>): Observable.Transformer<AVFrame, AVFrame> =
            Observable.Transformer { audio ->
                Observable.create({ emitter: Emitter<AVFrame> ->
                    val merger = Interleaver(emitter)
                    val subs = rx.subscriptions.CompositeSubscription()
                    subs.add(audio.subscribe({ merger.next(0, it) }, { emitter.onError(it) }, { merger.done(0) }))
                    subs.add(video.subscribe({ merger.next(1, it) }, { emitter.onError(it) }, { merger.done(1) }))
                    emitter.setSubscription(subs)
                }, Emitter.BackpressureMode.BUFFER)
            }

    private class Interleaver(val emitter: Emitter<AVFrame>) {
        private val queues = arrayOf(ArrayDeque<AVFrame>(), ArrayDeque<AVFrame>())
        private val done = booleanArrayOf(false, false)

        @Synchronized
        fun next(i: Int, f: AVFrame) {
            queues[i].add(f)
            drain()
        }

        @Synchronized
        fun done(i: Int) {
            done[i] = true
            drain()
            if (done[0] && done[1]) emitter.onCompleted()
        }

        private fun drain() {
            while (true) {
                val a = queues[0].peek()
                val v = queues[1].peek()
                val pick = when {
                    a != null && v != null -> if (ms(a) <= ms(v)) 0 else 1
                    a != null && done[1] -> 0
                    v != null && done[0] -> 1
                    else -> return
                }
                emitter.onNext(queues[pick].poll())
            }
        }

        private fun ms(f: AVFrame): Long = if (f.timescale > 0) TimeUtil.convertTimescale(f.pts, f.timescale, 1000L) else f.pts
    }

    /** Start codes become 4-byte lengths, in place, when the video payload is Annex-B. */
    fun annexb2mp4(frame: AVFrame): AVFrame {
        val data = frame.data()
        if (frame.isVideo && data != null && data.remaining() > 4 && data.getInt(data.position()) == 1) {
            H264Utils.encodeMOVPacketInplace(data)
        }
        return frame
    }
}
