/*
 * Re-encodes a stream of H.264 frames by decoding them with MediaCodec, drawing each decoded
 * picture plus widget overlays with OpenGL, and feeding the result to a MediaCodec encoder. The
 * private transcode builds the chain: incoming frames go into the decoder, decoded buffers are
 * released to a surface texture, the GL thread draws them into the encoder's input surface, and
 * encoder output buffers are copied into an emitter. The public transcode turns that emitter into
 * AVFrames, parsing codec-config output into SPS/PPS and attaching the latest ones to each encoded
 * frame. A FIFO of fed frames and a token BehaviorSubject keep decoder output, texture updates and
 * rendering in step, and all GL work runs on one thread.
 */
package io.live4.transcoder

import android.media.MediaCodec.BUFFER_FLAG_CODEC_CONFIG
import android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM
import android.media.MediaCodec.BUFFER_FLAG_KEY_FRAME
import android.opengl.GLES20
import android.view.TextureView
import com.google.common.base.Preconditions
import com.vg.android.CodecEvent
import com.vg.android.RxCodec
import com.vg.live.video.AVFrame
import com.vg.live.video.NAL
import com.vg.live.worker.Allocator
import com.vg.live.worker.SimpleAllocator
import com.vg.util.Buffers
import com.vg.util.DaemonThreadFactory
import com.vg.util.HexDump
import com.vg.util.SentryUtil
import com.vg.util.TimeUtil
import io.live4.gl.OutputSurface
import io.live4.logSubscribe
import io.live4.widgets.Widget
import org.jcodec.codecs.h264.io.model.NALUnitType
import org.jcodec.codecs.h264.io.model.PictureParameterSet
import org.jcodec.codecs.h264.io.model.SeqParameterSet
import org.slf4j.LoggerFactory
import rx.Emitter
import rx.Observable
import rx.Observer
import rx.Subscription
import rx.functions.Func3
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject
import rx.subscriptions.CompositeSubscription
import rx.subscriptions.Subscriptions
import java.nio.ByteBuffer
import java.util.HashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors

object RxTranscoder2 {
    private val log = LoggerFactory.getLogger(RxTranscoder2::class.java)
    /**
     * A single daemon thread, so eglSetup, texture updates, drawing, buffer swaps and surface
     * releases below all run on the same thread in submission order.
     */
    private val glScheduler = Schedulers.from(Executors.newSingleThreadExecutor(DaemonThreadFactory.daemons("live4.gl")))

    /**
     * The pipeline is built when the shared stream gets its first subscriber and torn down when
     * the emitter is cancelled. Frames that arrive before the first codec-config output are
     * dropped by withLatestFrom, so every emitted frame carries SPS/PPS.
     */
    fun transcode(frames: Observable<AVFrame>, allocator: Allocator, widgets: List<Widget>,
                  previewView: TextureView?, sharedPreviewSurfaceEvents: Observable<RxSurface.SurfaceEvent>?,
                  bottleDecoded: Observer<AVFrame>, showStreamPreview: Observable<Boolean>,
                  halfFpsRx: Observable<Boolean>): Observable<AVFrame> {
        // BackpressureMode.NONE pushes encoder output as it arrives. share() lets the config
        // branch and the frame branch use one pipeline instead of each building its own.
        val enc = Observable.create<Encoded>({ emitter ->
            val sub = transcode(emitter, frames, allocator, widgets, previewView, sharedPreviewSurfaceEvents,
                    bottleDecoded, showStreamPreview, halfFpsRx)
            log.trace("transcode emitter created")
            emitter.setCancellation {
                log.debug("cancel transcode emitter")
                sub.unsubscribe()
            }
        }, Emitter.BackpressureMode.NONE).share()
        val encodedObservable = enc.logSubscribe("encodedObservable", log)
        val sps = encodedObservable.filter { it.isCodecConfig }
                .map {
                    val map = HashMap<NALUnitType, NAL>()
                    for (p in NAL.splitNal(it.data!!)) {
                        // The code reads the NAL header at offset 4 of each piece, past a
                        // four-byte prefix. Offset 5, used below, is the first byte after that
                        // header.
                        val b = p.get(p.position() + 4).toInt() and 0xff
                        val nal = NAL()
                        nal.type = NAL.readNal(b)
                        nal.nalData = p
                        // A later NAL of the same type replaces an earlier one in the map.
                        map.put(nal.type, nal)
                    }
                    log.debug("SPS/PPS nals {}", map)
                    // Unless both SPS and PPS were found, this throws IllegalStateException and
                    // ends the stream with an error.
                    Preconditions.checkState(map.size >= 2 && map.containsKey(NALUnitType.SPS) && map.containsKey(NALUnitType.PPS),
                            "SPS/PPS not found")
                    val sps = Buffers.subBuffer(map[NALUnitType.SPS]!!.nalData, 5)
                    val pps = Buffers.subBuffer(map[NALUnitType.PPS]!!.nalData, 5)
                    val s = SeqParameterSet.read(sps.duplicate())
                    val p = PictureParameterSet.read(pps.duplicate())
                    // This carrier frame has no payload. Downstream, only its parsed parameter
                    // sets and their copied buffers are read.
                    val f = AVFrame.video(-1, -1, false)
                    f.sps = s
                    f.pps = p
                    f.ppsBuf = allocator.copy(pps)
                    f.spsBuf = allocator.copy(sps)
                    // The config payload can be released because SPS and PPS were already copied
                    // into allocator buffers above.
                    allocator.release(it.data)
                    f
                }
        val observableEncoded = encodedObservable.filter { !it.isCodecConfig }
                .map {
                    // The offset is the data position and the size is the remaining byte count.
                    // pts goes from microseconds to milliseconds: ptsUsec 40000 becomes pts 40 at
                    // timescale 1000.
                    AVFrame.video(it.data!!.position().toLong(), it.data!!.remaining(), it.isKeyFrame).apply {
                        _data = it.data
                        pts = it.ptsUsec / 1000
                        timescale = 1000
                    }
                }.withLatestFrom(sps) { f, s -> f.apply { this.sps = s.sps; this.pps = s.pps; this.spsBuf = s.spsBuf; this.ppsBuf = s.ppsBuf } }
        return observableEncoded
    }

    /**
     * Holds a copy of one encoder output buffer with its presentation time and its MediaCodec
     * flags.
     */
    class Encoded {
        internal var data: ByteBuffer? = null
        internal var ptsUsec: Long = 0
        internal var flags: Int = 0

        val isCodecConfig: Boolean
            get() = flags and BUFFER_FLAG_CODEC_CONFIG != 0
        val isKeyFrame: Boolean
            get() = flags and BUFFER_FLAG_KEY_FRAME != 0
    }

    /**
     * Narrows the codec output buffer to the valid range given by bufferInfo offset and size, then
     * copies it through the allocator. This lets the caller release the codec buffer straight
     * away.
     */
    fun encoded(ce: CodecEvent, allocator: Allocator): Encoded {
        val b = ce.codec.getOutputBuffer(ce.index)!!
        b.position(ce.bufferInfo.offset)
        b.limit(ce.bufferInfo.offset + ce.bufferInfo.size)
        val encoded = Encoded()
        encoded.ptsUsec = ce.bufferInfo.presentationTimeUs
        encoded.data = allocator.copy(b)
        encoded.flags = ce.bufferInfo.flags
        return encoded
    }

    /**
     * Builds and starts the decode-render-encode chain. The returned subscription stops the chain
     * when unsubscribed and releases the GL surfaces.
     */
    private fun transcode(emitter: Emitter<Encoded>, frames: Observable<AVFrame>, allocator: Allocator,
                          widgets: List<Widget>, previewView: TextureView?,
                          sharedPreviewSurfaceEvents: Observable<RxSurface.SurfaceEvent>?,
                          bottleDecoded: Observer<AVFrame>, showStreamPreview: Observable<Boolean>,
                          halfFpsRx: Observable<Boolean>): Subscription {
        val composite = CompositeSubscription()
        // skipWhile drops frames while the releaseNotIFrame predicate holds. The stream is passed
        // to three consumers below (encoder setup, decoder setup and the decoder feed), and
        // autoConnect(3) starts upstream only when the third subscriber arrives. The connection is
        // kept in composite.
        val observableRestarted = frames.skipWhile(SimpleAllocator.releaseNotIFrame(allocator)).publish()
                .autoConnect(3) { composite.add(it) }

        // eglSetup runs on the GL thread. replay().autoConnect() hands every later user the same
        // configured encoder rather than configuring it again.
        val observableEncoder = Encoder.configure(observableRestarted, halfFpsRx)
                .concatMap { encoder -> Observable.fromCallable { encoder.eglSetup() }.subscribeOn(glScheduler) }
                .logSubscribe("configuredEncoder", log)
                .replay().autoConnect()
        val subscribeEncoder = observableEncoder.concatMap { encoder -> encoder.onOutputBufferAvailable() }
                .subscribe({ ce ->
                    if (log.isTraceEnabled) log.trace("encoder {}", RxCodec.str(ce.bufferInfo))
                    // End of stream completes the emitter. The buffer is still released so the
                    // codec gets it back.
                    if (ce.isEndOfStream()) {
                        log.debug("end of stream")
                        ce.codec.releaseOutputBuffer(ce.index, false)
                        emitter.onCompleted()
                    } else {
                        // The data is copied before release because, after releaseOutputBuffer,
                        // the codec may reuse that buffer.
                        val encoded = encoded(ce, allocator)
                        ce.codec.releaseOutputBuffer(ce.index, false)
                        emitter.onNext(encoded)
                    }
                },
                { e ->
                    log.error("encoder error {}", e.toString(), e)
                    emitter.onError(e)
                },
                { log.debug("encoder done") })
        // For each encoder, the widgets and the decoder output surface are set up on the GL thread
        // at the encoder surface size. The result is replayed to decoder setup, rendering,
        // teardown and preview.
        val observableEncoderDecoderSurface = observableEncoder.concatMap { encoder ->
            val w = encoder.surface.width
            val h = encoder.surface.height
            Observable.fromCallable {
                for (widget in widgets) {
                    widget.initGL(w, h)
                }
                OutputSurface.setupOutputSurface(w, h)
            }.subscribeOn(glScheduler)
        }.replay().autoConnect()
        val decoderRestarted = Decoder.configureDecoder(observableRestarted, observableEncoderDecoderSurface)
                .concatMap { RxCodec.startCodec(it) }.share()
        val availableInputBuffer = decoderRestarted.filter { "onInputBufferAvailable" == it.action }

        // EMPTY_FRAME at the end marks the last real frame as end of stream
        val framesForDecoder = observableRestarted.concatWith(Observable.just(EMPTY_FRAME))
        // Holds frames in the order they were fed to the decoder. Each decoded output removes one
        // entry: releaseDecoded removes it when the frame is dropped, and frameAvailable removes
        // it when the frame is rendered. Decoder output must therefore match input one to one and
        // in the same order.
        val q = ConcurrentLinkedQueue<AVFrame>()
        // buffer(2, 1) makes sliding pairs. For frames A, B the windows are [A, B], [B,
        // EMPTY_FRAME] and [EMPTY_FRAME]; the one-element tail is filtered out, so B is fed with
        // end of stream. Each pair waits for one free input buffer, and the frame's data is
        // released once it has been queued.
        val subscribeFeedDecoder = framesForDecoder.buffer(2, 1)
                .filter { it.size == 2 }
                .zipWith(availableInputBuffer, ::Pair)
                .observeOn(RxCodec.codecsScheduler)
                .map { (f, cb) -> feedDecoder(f, cb) }
                .doOnNext { q.add(it) }
                .subscribe({ f ->
                    allocator.releaseData(f)
                },
                        { e ->
                            log.error("feedDecoder unhandled error {}", e.toString(), e)
                            emitter.onError(e)
                        },
                        { log.debug("feedDecoder done") })


        val decoded = decoderRestarted
                .filter { "onOutputBufferAvailable" == it.action }
                .doOnNext { ce -> if (log.isTraceEnabled) log.trace("needRelease {}", RxCodec.str(ce.bufferInfo)) }
        // A token gate that starts with one token. zipWith lets a decoded buffer through only
        // against a token, and a new token comes only after a render or a drop. This keeps at most
        // one released picture waiting to be drawn.
        val prepared = BehaviorSubject.create(true)
        var cnt = 0
        val releaseDecoded = decoded
                .zipWith(prepared.observeOn(RxCodec.codecsScheduler)) { ce, _ -> ce }
                .doOnNext { bottleDecoded.onNext(null) }
                .withLatestFrom(halfFpsRx.observeOn(RxCodec.codecsScheduler)) { ce, halfFps ->
                    // every second decoded frame is dropped in half fps mode
                    val odd = cnt++ and 1 == 1
                    val drop = halfFps!! && odd && !ce.isEndOfStream()
                    if (log.isTraceEnabled) log.trace("releaseDecoded {}, drop {}", RxCodec.str(ce.bufferInfo), drop)
                    // A render flag of true sends the buffer to the decoder surface, which fires
                    // frameAvailable. A dropped buffer produces no texture frame, so its queue
                    // entry and token are handled here instead.
                    ce.codec.releaseOutputBuffer(ce.index, !drop)
                    if (drop) {
                        q.remove()
                        prepared.onNext(true)
                        null
                    } else {
                        ce
                    }
                }
                .filter { it != null }
                .map { it!! }

        // Each onFrameAvailable callback moves to the GL thread and latches the new image while
        // holding the surface texture lock. It is then paired with the oldest queued frame, which
        // the widgets receive before they draw.
        val frameAvailable = observableEncoderDecoderSurface.concatMap { surf ->
            surf.onFrameAvailable().map { surf }
        }.doOnNext { log.trace("frameAvailable") }
                .observeOn(glScheduler)
                .doOnNext { surf ->
                    synchronized(surf.surfaceTexture) {
                        log.trace("updateTexImage")
                        surf.updateTexImage()
                    }
                }.map { surf ->
                    val f = q.remove()
                    // prepare data for widgets
                    for (widget in widgets) {
                        widget.nextFrame(f)
                    }
                    RenderedFrame(f, surf)
                }.share()
                .logSubscribe("frameAvailable", log)

        // zip pairs the n-th released decoded event with the n-th latched texture. repeat()
        // resubscribes to the replayed encoder after it completes, so every pair gets an encoder.
        val subscribeTranscoding = Observable.zip(realtimeCE(releaseDecoded.onBackpressureBuffer(), "decoded", false),
                frameAvailable, observableEncoder.repeat(),
                Func3<CodecEvent, RenderedFrame, Encoder, Triple<CodecEvent, RenderedFrame, Encoder>> { a, b, c -> Triple(a, b, c) })
                .observeOn(glScheduler)
                .doOnNext { (ce, rf, enc) ->
                    if (log.isTraceEnabled) log.trace("render decoded {}", RxCodec.str(ce.bufferInfo))
                    rf.decoderSurface.drawImage()
                    for (widget in widgets) {
                        widget.draw()
                    }
                    // Drawing is finished before the token below allows another decoded buffer to
                    // be released to the surface.
                    GLES20.glFinish()
                    prepared.onNext(true)

                    // The time is in microseconds multiplied by 1000, so 40000 becomes 40000000.
                    enc.surface.setPresentationTime(ce.bufferInfo.presentationTimeUs * 1000)
                    enc.surface.swapBuffers()
                    if (log.isTraceEnabled) log.trace("render ok {}", TimeUtil.hmsms(ce.bufferInfo.presentationTimeUs / 1000))
                    if (ce.isEndOfStream()) {
                        log.warn("render decoded end of stream")
                        // Ending encoder input makes the encoder output an end-of-stream buffer,
                        // which completes the emitter in subscribeEncoder.
                        enc.encoder.signalEndOfInputStream()
                    }
                }
                .subscribe({ },
                        { e ->
                            log.error("render error {}", e.toString(), e)
                            emitter.onError(e)
                        },
                        { log.debug("render done") })
        // Teardown runs on unsubscribe. The replayed encoder and surface are fetched again and
        // released on the GL thread, with the widgets destroying their GL state before the decoder
        // surface goes.
        composite.addAll(Subscriptions.create {
            observableEncoder.observeOn(glScheduler).doOnNext {
                log.trace("release encoder surface")
                it.surface.release()
                log.trace("release encoder surface ok")
            }
                    .subscribe(SentryUtil.logErrorObserver("release encoder surface", log))
            observableEncoderDecoderSurface.observeOn(glScheduler).doOnNext {
                for (widget in widgets) {
                    widget.destroyGL()
                }
                log.trace("release decoder surface")
                it.release()
                log.trace("release decoder surface ok")
            }
                    .subscribe(SentryUtil.logErrorObserver("release decoder surface", log))
        }, subscribeEncoder, subscribeFeedDecoder, subscribeTranscoding)
        // The preview receives rendered frames only while the latest showStreamPreview value is
        // true.
        if (previewView != null && sharedPreviewSurfaceEvents != null) {
            composite.add(RxTranscoderPreview.preview(previewView, sharedPreviewSurfaceEvents,
                    observableEncoder, observableEncoderDecoderSurface,
                    Observable.combineLatest(frameAvailable, showStreamPreview) { a, b -> Pair(a, b) }
                            .filter { it.second }
                            .map { it.first }, widgets)
                    .subscribe(SentryUtil.logErrorObserver("RxTranscoderPreview.preview()", log)))
        }
        return composite
    }

    // frames[1] being EMPTY_FRAME means frames[0] is the last frame of the stream
    private fun feedDecoder(frames: List<AVFrame>, ce: CodecEvent): AVFrame {
        // Queues frames[0] into codec input buffer ce.index and returns it so the caller can
        // release it. End of stream travels on this same buffer's flags.
        val f = frames[0]
        val eos = frames[1] === EMPTY_FRAME
        if (eos) log.debug("feedDecoder EndOfStream {}", ce.index)
        val usec = TimeUtil.convertTimescale(f.pts, f.timescale, Codecs.MICROSEC_TIMESCALE)
        try {
            // A frame whose data was already released is queued empty. This keeps one input per
            // pair and still carries the end-of-stream flag.
            if (f._data === Allocator.RELEASED) {
                log.warn("released frame to decoder {}", f)
                ce.codec.queueInputBuffer(ce.index, 0, 0, usec, if (eos) BUFFER_FLAG_END_OF_STREAM else 0)
            } else {
                val b = ce.codec.getInputBuffer(ce.index)
                val d = f.data()
                // The size is taken before any copy or conversion, so the queued length equals the
                // input length.
                var sample_size = d.remaining()
                // A first int of 1 means the data already starts with a 00 00 00 01 start code, so
                // it is copied as is. Otherwise it goes through mp4toAnnexB, and a conversion
                // failure queues the buffer with size 0.
                if (d.getInt(d.position()) != 1) {
                    try {
                        mp4toAnnexB(d, b!!)
                    } catch (ex: Exception) {
                        log.error("gimar {} {}\n{}", ex.toString(), d, HexDump.hexdump(d))
                        sample_size = 0
                    }
                } else {
                    b!!.put(d)
                }

                var flags = if (f.isIFrame()) BUFFER_FLAG_KEY_FRAME else 0
                if (eos) {
                    flags = flags or BUFFER_FLAG_END_OF_STREAM
                }
                ce.codec.queueInputBuffer(ce.index, 0, sample_size, usec, flags)
                if (log.isTraceEnabled) log.trace("feedDecoder queueInputBuffer {} {}", ce.index,
                        TimeUtil.hmsms(TimeUtil.convertTimescale(f.pts, f.timescale, 1000)))
            }
        } catch (e: IllegalStateException) {
            // An IllegalStateException from the codec is only logged. The frame is still returned,
            // so it is released and added to the queue.
            log.error("feedDecoder error {}", e.toString())
        }
        return f
    }
}
