/*
 * Publishes camera frames to an RTMP server. stream() splits the source into audio, optionally
 * re-encoded to mono AAC, and video run through the transcoder with a logo overlay, then
 * interleaves them and buffers them in a frame cache. It sends metadata and then frames over an
 * RTMP connect, create-stream and publish sequence. The interleaved frames also feed counters for
 * recorded bytes, sent bytes, duration, connection quality and encoder bitrate, kept in
 * BehaviorSubjects that outlive one stream and read through the accessor methods. logo and preview
 * must be set before stream(); pause() only drops subscriptions, while stop() also completes every
 * counter and event subject.
 */
package io.live4.core

import android.graphics.Bitmap
import android.os.Bundle
import android.view.TextureView

import com.google.common.base.Preconditions
import com.google.common.primitives.Ints
import com.vg.android.RxCodec
import com.vg.live.AdaptiveBitrate
import com.vg.live.video.AVFrame
import com.vg.live.video.AVFrameUtil
import com.vg.live.worker.Allocator
import com.vg.util.RxUtil
import com.vg.util.SentryUtil
import com.vg.util.TimeUtil
import com.vg.util.Utils

import io.live4.BottleNecks
import io.live4.gson
import io.live4.logEach
import io.live4.logSubscribe
import io.live4.timeout
import io.live4.analytics.LIVE4Analytics
import io.live4.core.errors.FirstFrameNotReceived
import io.live4.core.errors.StreamInterrupted
import io.live4.rtmp.RxRtmp
import io.live4.rtmp.isCantPublish
import io.live4.rtmp.isCellularOff
import io.live4.rtmp.isConnectTimeout
import io.live4.rtmp.isStreamUnpublished
import io.live4.rtmp.isWriteTimeout
import io.live4.rtmp.rtmpAppURI
import io.live4.rtmp.rtmpClient
import io.live4.rtmp.toMetadata
import io.live4.rtmp.toRtmpMessages
import io.live4.transcoder.Encoder
import io.live4.transcoder.RxSurface
import io.live4.transcoder.RxTranscoder2
import io.live4.widgets.LogoWidget

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

import org.red5.server.net.rtmp.event.StreamMetaData
import org.red5.server.stream.message.RTMPMessage
import org.slf4j.LoggerFactory

import rx.Observable
import rx.Subscription
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject
import rx.subscriptions.CompositeSubscription
import io.live4.transcoder.Codecs

private const val CONVERT_60_TO_30_FPS = true

open class RtmpLiveStreamer(val signature: String,
                            private val analytics: LIVE4Analytics,
                            private val internetAvailable: Observable<Boolean>) : LiveStreamer {
    private val log = LoggerFactory.getLogger(RtmpLiveStreamer::class.java)

    /**
     * Both must be assigned before stream() reads them, either by a subclass's
     * createRtmpDestination or by the caller.
     */
    override lateinit var streamKey: String
    override lateinit var liveUrl: String

    private var toMono64kAAC = false
    private var logo: Bitmap? = null
    private var textureView: TextureView? = null
    /**
     * Holds the latest preview's event observable, and the transcoder follows it through
     * switchMap, so calling preview again mid-stream switches the transcoder to the new surface.
     */
    private val surfaceEvents = BehaviorSubject.create<Observable<RxSurface.SurfaceEvent>?>()
    private val renderStreamPreview = BehaviorSubject.create<Observable<Boolean>?>()

    /**
     * This is the connection of the shared interleaved frames. Unsubscribing it cuts the frame
     * source without tearing down the RTMP publisher.
     */
    private var framesSubscription: Subscription? = null
    /**
     * Non-null and still subscribed while a stream runs; stream() refuses to start a second stream
     * in that state.
     */
    private var streamingSubscription: CompositeSubscription? = null
    private var liveCountersSubscription: Subscription? = null

    //## STREAM COUNTERS
    private val bytesRecordedSum = BehaviorSubject.create(0L)
    private val bytesSentSum = BehaviorSubject.create(0L)
    private val streamingBitrate = BehaviorSubject.create(0)
    /**
     * stream() fills this. After the first 7 seconds, it is true when a 3-second window holds at
     * most one changed sent-bytes value, and only changes of that verdict are pushed.
     */
    private val poorConnection = BehaviorSubject.create(false)
    private val rtmpConnected = BehaviorSubject.create(false)
    private val streamDurationUsec = BehaviorSubject.create(0L)

    protected var events: PublishSubject<LiveStreamEvent> = PublishSubject.create<LiveStreamEvent>()!!
    private val errors = PublishSubject.create<Throwable>()

    private val now = Observable.just(true)
    /**
     * Set by stopWhen so that the unpublished error raised while the RTMP connection is torn down
     * is ignored rather than reported as an interruption.
     */
    private val stopping = AtomicBoolean(false)

    /**
     * The base streamer already has its URL and key, so it simply emits itself.
     */
    override fun createRtmpDestination(): Observable<out RtmpLiveStreamer> {
        return Observable.just(this)
    }

    override fun toMono64kAAC(transcode: Boolean) {
        toMono64kAAC = transcode
    }

    override fun logo(logo: Bitmap) {
        this.logo = logo
    }

    override fun preview(textureView: TextureView?, surfaceEvent: Observable<RxSurface.SurfaceEvent>?, renderPreview: Observable<Boolean>?) {
        this.textureView = textureView
        this.surfaceEvents.onNext(surfaceEvent)
        this.renderStreamPreview.onNext(renderPreview)
    }

    override fun stream(frames: Observable<AVFrame>, allocator: Allocator) {
        log.debug("start streaming {}", liveUrl)
        SentryUtil.sentryBread("start streaming", Utils.map("liveUrl", liveUrl))
        // This also passes after pause(), because pause leaves the previous subscription
        // unsubscribed.
        Preconditions.checkState(streamingSubscription == null || streamingSubscription!!.isUnsubscribed, "attempted to start two streams simultaneously")

        logLiveCounters()

        val necks = BottleNecks()
        val l4aBottleneck = necks.subscribe()

        val sharedFrames = frames
                .doOnNext {
                    if (it.isVideo) necks.camera.onNext(it)
                }
                .onErrorResumeNext {
                    log.warn("camera.getFrames", it)
                    SentryUtil.sentryEvent("camera.getFrames", it)
                    Observable.empty<AVFrame>()
                }
                .observeOn(Schedulers.newThread())
                .onBackpressureBuffer()
                .share()

        // true when the source frame rate is above 59 fps
        val halfFpsRx = sharedFrames
                .take(1)
                .map { it.timescale.toDouble() / it.duration }
                .map { it > 59 }
                .doOnNext { necks.setHalfFps(it) }
                .cache()

        var originalAudio = sharedFrames
                .filter { it.isAudio }
                .onBackpressureBuffer()

        // The original audio frames are replaced by the re-encoded ones, which come from the same
        // allocator.
        if (toMono64kAAC) {
            originalAudio = RxCodec.mono64kAAC(originalAudio, allocator)
        }

        // logo and textureView must already be set, or the !! throws. halfFpsRx comes from the
        // first frame's timescale divided by its duration (90000/1500 = 60 fps gives true) and is
        // cached, so the transcoder gets it once.
        var transcodedVideo = RxTranscoder2.transcode(sharedFrames.filter { it.isVideo }, allocator, listOf(LogoWidget(logo!!)),
                textureView!!, surfaceEvents.switchMap { it }, necks.decoded, renderStreamPreview.switchMap { it }, halfFpsRx)
                .doOnNext { necks.encoded.onNext(it) }
                .timeout(10, TimeUnit.SECONDS, "transcode")
                .onErrorResumeNext {
                    // A 10-second gap in transcoder output is treated as the end of the video,
                    // which completes the stream like a camera stop; any other error still
                    // propagates.
                    if (it is TimeoutException) {
                        log.error("transcoder did not output any frames for 10 seconds. transcoder race condition detected.")
                        SentryUtil.sentryBread("transcode timeout")
                        Observable.empty<AVFrame>()
                    } else {
                        Observable.error<AVFrame>(it)
                    }
                }
        // Durations are filled in before interleaving, which needs them to order audio against
        // video.
        transcodedVideo = AVFrameUtil.populateDuration(transcodedVideo)
                .onBackpressureBuffer()

        val originalTranscodedFrames = originalAudio.compose(AVFrameUtil.interleaveAudioVideo(transcodedVideo))

        val bytesRecorded = BehaviorSubject.create<Long>()

        val sharedTranscodedFrames = originalTranscodedFrames
                .doOnNext {
                    if (it.isVideo) {
                        necks.interleaved.onNext(it)
                        // Only each video frame's own size is pushed, not a running total, and
                        // audio bytes are not counted.
                        bytesRecorded.onNext(it.dataSize.toLong())
                    }
                }
                .doOnError { log.error("sharedTranscodedFrames err: {}", it) }
                .observeOn(Schedulers.newThread())
                .onBackpressureBuffer()
                .publish()
                .autoConnect(4) {
                    // autoConnect(4) connects upstream only once four subscribers exist. The
                    // connection is kept so pause and stop can cut the source; subscribers that
                    // arrive later miss frames already emitted.
                    framesSubscription = it
                }

        // Waits up to 30 seconds for the first interleaved video frame. If none arrives, the
        // stream is stopped and FirstFrameNotReceived is reported.
        val firstFrameSub = sharedTranscodedFrames
                .filter { it.isVideo }
                .take(1)
                .timeout(30, TimeUnit.SECONDS, "firstFrameSub")
                .logSubscribe("firstFrameSub", log)
                .subscribe({
                    analytics.logEvent("streaming_preview_appeared", null)
                    events.onNext(LiveStreamEvent(LiveStreamEvent.Type.FirstFrameReady))
                }, {
                    log.error("sharedTranscodedFrames.take(1)", it)
                    val stopSBundle = Bundle()
                    firebaseDataOnStreamStop(stopSBundle)
                    stopSBundle.putString("type", it.message)
                    analytics.logEvent("stream_stop", stopSBundle)
                    errors.onNext(FirstFrameNotReceived(it))
                    stop()
                })

        val bytesSent = BehaviorSubject.create<Long>()

        val totalRecorded = bytesRecorded
                .startWith(0L)
                .share()
        val totalSent = bytesSent
                .startWith(0L)
                .share()

        // zip pairs one-second samples of the recorded and sent increments and logs them in KB; it
        // exists only for logging.
        val recSentLog = Observable.zip(
                totalRecorded.onBackpressureDrop().sample(1, TimeUnit.SECONDS).onBackpressureDrop(),
                totalSent.onBackpressureDrop().sample(1, TimeUnit.SECONDS).onBackpressureDrop(),
                { recorded, sent ->
                    log.debug("rec/sent {}/{}", recorded / 1024, sent / 1024)
                    true
                })
                .logSubscribe("logRecordedSentSub", log)
                .subscribe({}, SentryUtil.logSentryError("logRecordedSentSub", log))

        val rtmpMeta = sharedTranscodedFrames.logSubscribe("rtmpMeta", log)
                // metadata is built from the first key frame
                .filter {
                    it.isIFrame
                }
                .take(1)
                .map {
                    val metadata = it.toMetadata(signature)
                    log.debug("metadata {}", gson.toJson(metadata))
                    // pts is converted to milliseconds, so pts 180000 at timescale 90000 gives
                    // 2000. checkedCast throws beyond the Int range, and that error, like any
                    // here, drops only the metadata.
                    RTMPMessage.build(StreamMetaData.build(metadata), Ints.checkedCast(TimeUtil.convertTimescale(it.pts, it.timescale, 1000)))
                }
                .doOnError(SentryUtil.logSentryError("rtmpMeta", log)) // on error skip metadata
                .onErrorResumeNext(Observable.empty())

        // Frames released by the cache return their data buffers to the allocator.
        val cachedFrames = CachedFrames { allocator.releaseData(it) }
        val cacheSubscription = cachedFrames.cacheFrames(sharedTranscodedFrames)

        // concat sends the metadata message first and subscribes to the cached frames only after
        // it completes. rebatchRequests(1) asks the cache for one frame at a time.
        val rtmpMessages =
                Observable.concat(rtmpMeta,
                        cachedFrames.remainingFrames()
                                .logSubscribe("cachedFrames.remainingFrames", log)
                                .rebatchRequests(1)
                                .toRtmpMessages(allocator))

        val uri = rtmpAppURI(liveUrl)
        // The client implementation is chosen by the URI scheme.
        val client = rtmpClient(uri.scheme)
        val fbRtmp = RxRtmp(client)
        fbRtmp.videoMessageSent = { necks.sent.onNext(it) }
        // Each reported value is added to bytesSentSum below, so it is treated as an increment,
        // not a total.
        fbRtmp.onBytesSent = { bytesSent.onNext(it) }

        // Connect, then create a stream, then publish it under streamKey, passing the createStream
        // result along to publishRtmpMessages. A retry resubscribes and repeats every step.
        val fbRtmpStream = fbRtmp
                .connect(uri)
                .logEach("connect $uri", log)
                .concatMap {
                    fbRtmp
                            .createStream()
                            .logEach("createStream $uri $streamKey", log)
                }
                .concatMap { d ->
                    fbRtmp
                            .publishLive(d, streamKey)
                            .map { d }
                            .logEach("publishLive $uri $streamKey", log)
                }
                .doOnSubscribe { rtmpConnected.onNext(false) }
                .doOnNext { rtmpConnected.onNext(true) }
                .concatMap { d -> fbRtmp.publishRtmpMessages(rtmpMessages, d) }
                .doOnUnsubscribe {
                    rtmpConnected.onNext(false)
                    log.debug("fbRtmp unsubscribed.")
                    SentryUtil.sentryBread("fbRtmp unsubscribed")
                }
                .subscribeOn(Schedulers.io())

        // The 10-second timeout sits before the retry strategy, so a stalled connection becomes a
        // retryable error like any other.
        val fbStreamSub = fbRtmpStream
                .timeout(10, TimeUnit.SECONDS, "fbRtmp.fbRtmpStream")
                .compose(rtmpRetryStrategy())
                .subscribe({}, {
                    // An unpublished error after stop() is the expected result of tearing down;
                    // any other terminal error is reported as StreamInterrupted and stops the
                    // stream.
                    if (stopping.get() && isStreamUnpublished(it)) {
                        log.debug("ignoring unpublished error while stopping stream")
                    } else {
                        log.error("fb stream error $it")
                        if (isStreamUnpublished(it)) {
                            SentryUtil.sentryBread("facebook stream unpublished")
                        } else {
                            SentryUtil.sentryEvent("facebook stream error", it)
                        }
                        val stopSBundle = Bundle()
                        firebaseDataOnStreamStop(stopSBundle)
                        stopSBundle.putString("type", "facebook_stream_error: " + it.message)
                        analytics.logEvent("stream_terminated", stopSBundle)
                        errors.onNext(StreamInterrupted(it))
                        stop()
                    }
                }, {
                    // Completion means the frame source ended, including the camera-error and
                    // transcoder-timeout cases above.
                    log.debug("fbStreamSub onCompleted. this happens when camera stops sending frames on its own")
                    events.onNext(LiveStreamEvent(LiveStreamEvent.Type.StoppedByCamera))
                    stop()
                })

        val fbStreamSubs = CompositeSubscription(cacheSubscription, fbStreamSub)

        // The running sum adds each increment to the current total; for example, 5000 plus a
        // 1200-byte frame gives 6200. The total carries over from earlier streams because the
        // subject is never reset.
        val bytesRecordedTotalSub = totalRecorded
                .onBackpressureDrop()
                .withLatestFrom(bytesRecordedSum, { t1, t2 -> t1 + t2 }) // increment updates by differences
                .logSubscribe("bytesRecordedTotalSub", log)
                .subscribe({ bytesRecordedSum.onNext(it) }, { log.debug("bytesRecordedTotalSub ignored error " + it) })

        val bytesSentTotalSub = totalSent
                .onBackpressureDrop()
                .withLatestFrom(bytesSentSum, { t1, t2 -> t1 + t2 }) // increment updates by differences
                .logSubscribe("bytesSentTotalSub", log)
                .subscribe({ bytesSentSum.onNext(it) }, { log.debug("bytesSentTotalSub ignored error " + it) })

        // count number of distinct bytesSent events per interval. poor connection is when there's
        // at most one sent value
        val poorConnectionSub = totalSent
                .skip(7, TimeUnit.SECONDS)
                .distinctUntilChanged()
                .buffer(3, TimeUnit.SECONDS)
                .map { it.size <= 1 }
                .distinctUntilChanged()
                .logSubscribe("poorConnectionSub", log)
                .subscribe(poorConnection)

        // This local shadows the field and yields the first true.
        val rtmpConnected = rtmpConnected.filter { it }.first()

        // concat subscribes to each gate only after the previous one emits: first connected, then
        // one interleaved frame, then one sent increment above 4242 bytes. last() passes once all
        // three are done.
        val streamingBitrateSub = Observable.concat(
                rtmpConnected,
                sharedTranscodedFrames.logSubscribe("oneFrameEncoded", log).map { true }.first(), // don't switch bitrate until 1st frame arrives
                totalSent.filter { it > 4242 }.map { true }.first() // wait until at least some data is sent
        )
                .last()
                .concatMap {
                    // The current encoder is read only when the gates pass, and its bitrate
                    // changes are scaled by the cache's frame queue size.
                    Encoder.CURRENT_ENCODER.get()
                            .bitrateChanges(AdaptiveBitrate.frameQueueSizeScaler(cachedFrames))
                            .onBackpressureDrop()
                }
                .logSubscribe("streamingBitrateSub", log)
                .subscribe({ streamingBitrate.onNext(it) }, { log.debug("streamingBitrateSub ignored error " + it) }, { log.debug("streamingBitrateSub completed") })

        // Each video frame's duration is converted to microseconds and added to the total; 3000 at
        // timescale 90000 gives 33333 µs.
        val durationSub = sharedTranscodedFrames
                .filter { it.isVideo }
                .map { TimeUtil.convertTimescale(it.duration, it.timescale, Codecs.MICROSEC_TIMESCALE) }
                .withLatestFrom(streamDurationUsec, { t1, t2 -> t1 + t2 }) // increment updates by differences
                .doOnError { log.error("streamDurationUsec error: {}", it) }
                .logSubscribe("durationSub", log)
                .subscribe({ streamDurationUsec.onNext(it) }, { log.debug("durationSub ignored error " + it) })


        // One handle for all per-stream work. Unsubscribing it also closes the RTMP publish and
        // the frame cache subscription.
        streamingSubscription = CompositeSubscription(
                bytesRecordedTotalSub,
                bytesSentTotalSub,
                poorConnectionSub,
                streamingBitrateSub,
                durationSub,
                recSentLog,
                firstFrameSub,
                fbStreamSubs,
                l4aBottleneck
        )

        log.debug("streaming ok")
    }

    /**
     * Drops the subscriptions but leaves the subjects open, so stream() may be called again and
     * the counters keep accumulating.
     */
    override fun pause() {
        log.debug("pause")
        framesSubscription?.unsubscribe()
        streamingSubscription?.unsubscribe()
    }

    override fun stop() {
        stopWhen(now)
    }

    /**
     * The flag is set before anything is unsubscribed so the resulting unpublished error is
     * ignored. Frames stop at once, while the RTMP side stays open until timeToCloseRtmp emits.
     */
    override fun stopWhen(timeToCloseRtmp: Observable<Boolean>) {
        log.debug("stop")
        stopping.set(true)
        RxUtil.unsubscribe(framesSubscription)
        timeToCloseRtmp.subscribe({ RxUtil.unsubscribe(streamingSubscription) }, SentryUtil.logSentryError("timeToCloseRtmp", log))
        events.onNext(LiveStreamEvent(LiveStreamEvent.Type.Stop))
        // Completing the subjects ends every observer of the accessor methods; values pushed after
        // this are dropped.
        bytesRecordedSum.onCompleted()
        bytesSentSum.onCompleted()
        streamingBitrate.onCompleted()
        poorConnection.onCompleted()
        rtmpConnected.onCompleted()
        streamDurationUsec.onCompleted()
        events.onCompleted()
        errors.onCompleted()
    }

    /**
     * Retries the stream as decided by [rtmpExceptionRetryStrategy], under a 5 minute
     * "global rtmp timeout".
     */
    private fun <T> rtmpRetryStrategy(): Observable.Transformer<T, T> {
        // Each error is mapped by rtmpExceptionRetryStrategy: an emission resubscribes the whole
        // chain and an error ends it. The 5-minute timeout sits outside retryWhen, so time spent
        // waiting between retries counts toward it.
        return Observable.Transformer<T, T> { o ->
            o.retryWhen {
                // concatMap handles one error at a time, so a retry starts only after the previous
                // wait has finished.
                it.concatMap {
                    rtmpExceptionRetryStrategy(it)
                }
            }.timeout(5, TimeUnit.MINUTES, "global rtmp timeout")
        }
    }

    /**
     * Fails on unpublished or can't-publish errors, otherwise waits until internet is available
     * again before allowing a retry
     *
     * @param ex Exception that triggers retry
     * *
     * @return Observable that emits once a retry may start, or fails with the error.
     */
    open fun rtmpExceptionRetryStrategy(ex: Throwable): Observable<Any> {
        // Every error gets this one-line log; only unrecognised errors get the second log with the
        // stack trace.
        log.error("rtmpStream error " + ex)

        return if (isStreamUnpublished(ex) || isCantPublish(ex)) {
            Observable.error<Any>(ex)
        } else {
            // Known transient errors (write or connect timeout, cellular off) are retried without
            // the detailed log.
            if (isWriteTimeout(ex) || isConnectTimeout(ex) || isCellularOff(ex)) {

            } else {
                log.error("unknown rtmpStream error " + ex, ex)
            }
            @Suppress("UNCHECKED_CAST")
            (Observable.just(ex)
                    .whenInternetAvailable() as Observable<Any>)
        }
    }

    /**
     * Duration is truncated to whole seconds, so 90,500,000 µs is reported as 90.
     */
    override fun firebaseDataOnStreamStop(stopSBundle: Bundle) {
        stopSBundle.run {
            putLong("duration_seconds", Utils.toLong(streamDurationUsec.value) / 1_000_000)
            putLong("recorded_bytes", Utils.toLong(bytesRecordedSum.value))
            putLong("uploaded_bytes", Utils.toLong(bytesSentSum.value))
        }
    }

    private fun logLiveCounters() {
        // Cancels the loggers from any earlier stream so repeated stream() calls don't log twice.
        RxUtil.unsubscribe(liveCountersSubscription)
        liveCountersSubscription = CompositeSubscription(
        bytesRecordedSum.onBackpressureDrop().sample(1, TimeUnit.SECONDS).subscribe({ log.debug("Recorded: {}", String.format("%.0f KB", it / 1024.0)) }, SentryUtil.logSentryError("bytesRecordedSum", log)),
        bytesSentSum.onBackpressureDrop().sample(1, TimeUnit.SECONDS).subscribe({ log.debug("Sent: {}", String.format("%.0f KB", it / 1024.0)) }, SentryUtil.logSentryError("bytesSentSum", log)),
        streamingBitrate.onBackpressureDrop().sample(1, TimeUnit.SECONDS).subscribe({ log.debug("video encoder bitrate: {} kbps", it / 1000.0) }, SentryUtil.logSentryError("streamingBitrate", log)),
        poorConnection.subscribe({
            log.debug("poor connection: {}", it)
            SentryUtil.sentryBread("poor connection: " + it)
            // Only the switch into a poor connection is reported to analytics.
            if (it)
                analytics.logEvent("poor_connection", null)
        }, SentryUtil.logSentryError("poorConnection", log)))
    }

    override fun streamSuccessInfo(): Observable<StreamSuccessInfo> {
        return Observable.empty()
    }

    /**
     * Valid only after stream() has set streamingSubscription. The added subscriptions are then
     * unsubscribed together with the stream.
     */
    override fun addSubs(vararg subs: Subscription) {
        streamingSubscription!!.addAll(*subs)
    }

    /**
     * Callers get read-only views and cannot push into the counters.
     */
    override fun bytesRecordedSum(): Observable<Long> {
        return bytesRecordedSum.asObservable()
    }

    override fun bytesSentSum(): Observable<Long> {
        return bytesSentSum.asObservable()
    }

    override fun streamingBitrate(): Observable<Int> {
        return streamingBitrate.asObservable()
    }

    override fun poorConnection(): Observable<Boolean> {
        return poorConnection.asObservable()
    }

    override fun rtmpConnected(): Observable<Boolean> {
        return rtmpConnected.asObservable()
    }

    override fun streamDurationUsec(): Observable<Long> {
        return streamDurationUsec.asObservable()
    }

    override fun events(): Observable<LiveStreamEvent> {
        return events.asObservable()
    }

    override fun errors(): Observable<Throwable> {
        return errors.asObservable()
    }

    /**
     * Waits 1 second, then for the first true from internetAvailable. After 5 minutes without one,
     * the timeout error reaches retryWhen and ends the retries.
     */
    fun <T> Observable<T>.whenInternetAvailable(): Observable<Boolean> {
        return this
                .delay(1, TimeUnit.SECONDS)
                .concatMap {
                    internetAvailable
                            .filter { it }
                            .take(1)
                            .timeout(5, TimeUnit.MINUTES)
                }
    }
}
