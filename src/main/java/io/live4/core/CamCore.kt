/*
 * Bridges a connected camera and a LiveStreamer, and publishes connection, power, recording,
 * streaming and error state through Rx subjects that callers read via the accessor methods.
 * Connect and disconnect events from CameraConnect drive the state. A disconnect during a live
 * stream pauses it and starts a five-minute wait. A reconnect resumes it by restarting the camera
 * recording and calling streamToUrl again. startStreaming first obtains the RTMP destination while
 * preparing the camera (720p setting, then optionally recording), and only then starts the
 * foreground service and streams frames. Stream-scoped subscriptions live in streamingSubscription
 * and are cleared by stopStreaming; the rest live in all until destroy.
 */
package io.live4.core

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.TextureView

import com.github.davidmoten.rx.RetryWhen
import com.google.common.base.Preconditions
import com.vg.live.worker.Allocator
import com.vg.util.SentryUtil.logErrorObserver
import com.vg.util.SentryUtil.logSentryError
import com.vg.util.SentryUtil.sentryBread
import com.vg.util.SentryUtil.sentryEvent

import io.live4.timeout
import io.live4.analytics.LIVE4Analytics
import io.live4.apiclient.internal.HttpUtils
import io.live4.camera.ICamera
import io.live4.camera.ICameraFullStatus
import io.live4.camera.ICameraStatus
import io.live4.camera.gopro.GoproCamera
import io.live4.camera.gopro.GoproModel
import io.live4.camera.gopro.can720p
import io.live4.camera.gopro.willBroadcastOnly
import io.live4.core.errors.CameraDisconnectedFor5Mins
import io.live4.core.errors.CanNotStartStream
import io.live4.core.errors.MissingSDCard
import io.live4.core.errors.StorageFull
import io.live4.network.okString
import io.live4.transcoder.RxSurface

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import okhttp3.OkHttpClient

import org.slf4j.LoggerFactory

import rx.Observable
import rx.Single
import rx.functions.Func2
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject
import rx.subscriptions.CompositeSubscription
import rx.subscriptions.Subscriptions

class CamCore(private val context: Context, private val cameraConnect: CameraConnect, private val analytics: LIVE4Analytics) {
    /**
     * Kept so streamToUrl can apply the logo to each stream it starts; null means no logo has been
     * set.
     */
    private var logoBitmap: Bitmap? = null

    /**
     * Preview targets stored by preview() so that a stream started later still renders into them;
     * they stay null until preview() is called and are passed on as they are.
     */
    private var previewTextureView: TextureView? = null
    private var previewSurfaceEvents: Observable<RxSurface.SurfaceEvent>? = null
    private var renderStreamPreview: Observable<Boolean>? = null

    /**
     * Public subject with no initial value: subscribers get nothing until the first connect or
     * disconnect, then always the latest value.
     */
    val cameraConnectionStatus = BehaviorSubject.create<Boolean>()
    /**
     * Starts at off and replays the latest status; reaching off is what ends the service binding
     * in startForegroundService.
     */
    private val streamingStatus = BehaviorSubject.create(StreamingStatus.off)
    private val recordingStatus = BehaviorSubject.create(RecordingStatus.na)
    private val recordDurationSec = BehaviorSubject.create(0)
    /**
     * Publish subjects: events and errors emitted before a subscriber arrives are not replayed to
     * it.
     */
    private val liveStreamEvents = PublishSubject.create<LiveStreamEvent>()
    private val rtmpConnected = BehaviorSubject.create(false)
    private val powerStatus = BehaviorSubject.create(true)
    private val errors = PublishSubject.create<Throwable>()

    private var camera: ICamera? = null
    private var liveStreamer: LiveStreamer? = null

    /**
     * all holds subscriptions for the CamCore lifetime and is only unsubscribed by destroy.
     * streamingSubscription holds what belongs to one stream and is emptied with clear(), which
     * unsubscribes its members but leaves it usable for the next stream.
     */
    private val all = CompositeSubscription()
    private val streamingSubscription = CompositeSubscription()

    /**
     * Set in startStreaming: true only when 720p was requested and the camera reports it can do
     * 720p.
     */
    var enable720p = false
        private set

    /**
     * False when the camera will broadcast only; then no recording is started for the stream, and
     * a recording stop on the camera is not treated as a stop button press.
     */
    var recordAndStream = true
        private set

    init {
        // Two filtered subscriptions to the same connection stream split its events between the
        // connected and disconnected handlers.
        all.add(cameraConnect.cameraConnectionStatus()
                .filter { it.isConnected }
                .subscribe({ onCameraConnected(it.camera) }, logSentryError("cameraConnected", log)))

        all.add(cameraConnect.cameraConnectionStatus()
                .filter { it.isConnected == false }
                .subscribe({ onCameraDisconnected(it.camera) }, logSentryError("cameraDisconnected", log)))

        // Breadcrumbs for every status change; errors from these streams are ignored.
        all.add(recordingStatus().subscribe({ sentryBread("recording = $it") }, { }))
        all.add(streamingStatus().subscribe({ sentryBread("streaming = $it") }, { }))
    }

    private fun onCameraConnected(camera: ICamera) {
        log.debug("onCameraConnected")
        sentryBread("onCameraConnected")

        this.camera = camera
        // Registers camera.disconnect() so destroy() disconnects this camera; a new entry is added
        // on each connect.
        all.add(Subscriptions.create { camera.disconnect() })

        // Power-on handling runs before true is announced, so subscribers that see connected
        // already find the streaming status updated and any paused stream being resumed.
        onCameraPoweredOn()
        cameraConnectionStatus.onNext(true)
    }

    private fun onCameraDisconnected(camera: ICamera) {
        log.debug("onCameraDisconnected")
        sentryBread("onCameraDisconnected")

        this.camera = camera

        // The status is read before anything changes it: only a live stream is paused here, and
        // other states are left as they are.
        val streamingStatus = streamingStatus.value
        log.debug("> Stream status: {}", streamingStatus)

        if (streamingStatus == StreamingStatus.live) {
            // Pausing keeps liveStreamer set, which is what lets resumeStreaming reuse it on
            // reconnect.
            setStreamingStatus(StreamingStatus.paused)
            liveStreamer?.pause()

            // The watcher lives in streamingSubscription, so stopStreaming or a new startStreaming
            // cancels it. Only the first connected event counts; if none arrives within five
            // minutes, the error branch runs.
            streamingSubscription.add(cameraConnect.cameraConnectionStatus()
                    .filter { it.isConnected }
                    .take(1)
                    .timeout(5, TimeUnit.MINUTES, "CamCore cameraConnect.cameraConnectionStatus isConnected")
                    .subscribe({ _ ->
                        // Reconnection within 5 minutes is handled by onCameraConnected,
                        // which resumes the paused stream
                    }, {
                        // The streamer fills the bundle first, then a type describing why the
                        // stream ended is added, and it is logged as stream_stop in both branches.
                        val data = Bundle()
                        liveStreamer?.firebaseDataOnStreamStop(data)
                        // No connection with the camera for 5 minutes: stop streaming
                        when (it) {
                            is TimeoutException -> {
                                log.debug("> 5 minutes passed. Stopping stream...")
                                sentryEvent("> 5 minutes passed after camera connection loss. Stopping stream...")
                                data.putString("type", "5 minutes passed after camera connection loss")
                                stopStreaming()
                                errors.onNext(CameraDisconnectedFor5Mins())
                            }
                            else -> {
                                log.error("cameraConnectionStatus", it)
                                data.putString("type", it.message)
                            }
                        }
                        analytics.logEvent("stream_stop", data)
                    }))
        }

        // While no camera is connected the recording state is unknown.
        setRecordingStatus(RecordingStatus.na)
        analytics.logEvent("lost_connection_with_the_camera", null)
        cameraConnectionStatus.onNext(false)
    }

    private fun onCameraPoweredOn() {
        val streamingStatus = streamingStatus.value
        powerStatus.onNext(true)

        // A paused stream is resumed only here; in any other state the status is forced to off,
        // even if it was starting or live.
        if (streamingStatus == StreamingStatus.paused) {
            resumeStreaming()
        } else {
            setStreamingStatus(StreamingStatus.off)
        }

        val camera = camera!!
        // distinctUntilChanged passes only transitions: updates with isRecording true, true, false
        // produce rec once, then stopped.
        val recordSub = camera.getSharedStatusUpdates()
                .map { it.isRecording }
                .distinctUntilChanged()
                .subscribe({ this.setRecordingStatus(if (it) RecordingStatus.rec else RecordingStatus.stopped) },
                        logSentryError("getSharedStatusUpdates() isRecording()", log))

        // Forwards the recording time only when the seconds value changes.
        val recordDurationSub = camera.getSharedStatusUpdates()
                .map { it.seconds }
                .distinctUntilChanged()
                .subscribe({ recordDurationSec.onNext(it) }, logSentryError("recordDurationSub", log))

        // Every power value is mirrored into powerStatus, but only false triggers
        // onCameraPowerOFF.
        val powerStatusSub = camera.powerStatus()
                .doOnNext { powerStatus.onNext(it) }
                .filter { it == false }
                .subscribe({ onCameraPowerOFF() }, logSentryError("cameraPowerStatus", log))

        // These subscriptions are handed to the camera via addSubs rather than kept in all.
        camera.addSubs(recordSub, recordDurationSub, powerStatusSub)
    }

    private fun onCameraPowerOFF() {
        log.debug("onCameraPowerOFF {}", camera)
        sentryBread("onCameraPowerOFF")
        log.debug("> Stream status: {}", streamingStatus.value)
        // The camera is disconnected before the stream is stopped; since stopStreaming ends at off
        // rather than paused, a later reconnect does not resume this stream.
        camera?.disconnect()
        stopStreaming()
        setRecordingStatus(RecordingStatus.na)
    }

    /**
     * Both throw NullPointerException if no camera has connected; each emitted camera status is
     * reduced to its isRecording flag, so a successful stop emits false.
     */
    fun stopRecord(): Observable<Boolean> {
        return camera!!
                .stopRecord()
                .map { it.isRecording }
    }

    fun startRecord(): Observable<Boolean> {
        return camera!!
                .startRecord()
                .map { it.isRecording }
    }

    /**
     * Throws IllegalStateException when no camera is connected. The default hook emits true and
     * changes nothing. Failures while starting are reported through errors() rather than thrown.
     */
    fun startStreaming(liveStreamer: LiveStreamer, want720p: Boolean, wantBroadcastOnly: Boolean, doBeforeStartRecordForStreaming: Func2<ICamera, ICameraStatus, Observable<Boolean>> = Func2 { _, _ -> Observable.just(true) }) {
        val camera = camera ?: throw IllegalStateException("camera does not exist in camCore.startStreaming")
        log.debug("start streaming")
        sentryBread("start streaming")
        analytics.logEvent("stream_start", null)

        // Throws if an earlier stream still holds liveStreamer; only stopStreaming and a
        // streamer-initiated stop clear it.
        Preconditions.checkState(this.liveStreamer == null, "attempted to start two streams simultaneously")
        this.liveStreamer = liveStreamer

        enable720p = want720p && camera.can720p()
        recordAndStream = !(camera.willBroadcastOnly(wantBroadcastOnly, want720p))

        // Logs one camera status for diagnostics, kept under CAM_SUB_STATUS.
        val cameraStatus = camera.getSharedStatusUpdates()
                .take(1)
                .subscribe({ log.debug("camera status during stream: fps {} resolution {} videoStandard {}", it.fps, it.videoResolution, it.videoStandard) },
                        logSentryError("startStreaming getCameraStatus", log))

        camera.putSub(CAM_SUB_STATUS, cameraStatus)

        // If there's a live stream url subscription, that means there's a stream that has
        // been started previously. Now stopping the old stream so the new stream can be started.
        camera.getSub(CAM_SUB_START_STREAM).unsubscribe()

        setStreamingStatus(StreamingStatus.starting)

        // Single.zip subscribes to both sources and keeps only the destination result. If either
        // fails, the stream is stopped and the error forwarded. Stream events and success
        // notifications are hooked up as soon as the RTMP URL arrives, before the camera is ready.
        val startStreamSub = Single.zip(liveStreamer.createRtmpDestination()
                .doOnNext {
                    listenToStreamEvents()
                    liveStreamEvents.onNext(LiveStreamEvent(LiveStreamEvent.Type.GotRtmpUrl, liveStreamer.liveUrl))
                    sendStreamSuccessNotifications()
                }
                .toSingle(), prepareForBroadcast(camera, doBeforeStartRecordForStreaming), { result, _ -> result })
                .subscribe({
                    // The service binding starts before frames flow, so its timer and stop button
                    // cover the whole stream.
                    startForegroundService()
                    streamToUrl()
                }, {
                    log.error("streamToUrl", it)
                    stopStreaming()

                    errors.onNext(it)
                })

        // Stored under CAM_SUB_START_STREAM so the next startStreaming can cancel it.
        camera.putSub(CAM_SUB_START_STREAM, startStreamSub)

        // clear() drops everything left from an earlier stream, including a pending five-minute
        // reconnect watcher, before the new start subscription is added.
        streamingSubscription.clear()
        streamingSubscription.add(startStreamSub)

        // Linking the stream composite into all makes destroy() end any running stream
        // subscriptions too.
        all.add(streamingSubscription)
    }

    private fun prepareForBroadcast(camera: ICamera, doBeforeStartRecordForStreaming: Func2<ICamera, ICameraStatus, Observable<Boolean>>): Single<Boolean> {
        // Cold chain: each retry resubscribes from ensureRecordingStopped, so every attempt
        // re-reads the status, stops an ongoing recording, reruns the hook and calls startRecord
        // again. With a one-second delay and maxRetries(3) there are at most four attempts before
        // onErrorResumeNext replaces the failure. toSingle expects the chain to emit exactly one
        // item.
        val startRecord = ensureRecordingStopped()
                .concatMap { doBeforeStartRecordForStreaming.call(this.camera!!, it) }
                .concatMap { camera.startRecord() }
                .retryWhen(RetryWhen.delay(1, TimeUnit.SECONDS)
                        .retryIf { !isStorageFullError(it) }
                        .maxRetries(3)
                        .build())
                .onErrorResumeNext {
                    // Dispatch disambiguated errors from the try/retry while starting recording
                    val eventData = Bundle()
                    // The final failure is replaced by StorageFull with a stream_stop event, or by
                    // CanNotStartStream with a stream_terminated event carrying the message.
                    if (isStorageFullError(it)) {
                        eventData.putString("type", "storage_full")
                        analytics.logEvent("stream_stop", eventData)
                        Observable.error(StorageFull())
                    } else {
                        eventData.putString("type", it.message)
                        analytics.logEvent("stream_terminated", eventData)
                        Observable.error(CanNotStartStream())
                    }
                }
                .map { true }
                .toSingle()

        // The 720p setting is applied first; prepareSetupRecording is subscribed only after
        // set720p succeeds.
        val set720p = if (enable720p) {
            camera.enable720p()
        } else {
            camera.disable720p()
        }

        // Broadcast-only streams skip recording altogether, so the startRecord chain is never
        // subscribed.
        val prepareSetupRecording = if (!recordAndStream) {
            Single.just(true)
        } else {
            startRecord
        }

        return set720p.flatMap { prepareSetupRecording }
    }

    /**
     * Everything is added to streamingSubscription so that stopStreaming ends it; events are
     * handled internally before being forwarded to liveStreamEvents.
     */
    private fun listenToStreamEvents() {
        val streamer = streamingSubscription
        val liveStreamer = liveStreamer!!
        streamer.add(liveStreamer.events()
                .doOnNext {
                    // We need to handle some of the events here internally
                    when (it.type) {
                        // The status becomes live only once the first frame is ready; until then
                        // it stays starting, or paused after a resume.
                        LiveStreamEvent.Type.FirstFrameReady -> setStreamingStatus(StreamingStatus.live)
                        LiveStreamEvent.Type.Stop -> stopStreamingInitiatedByStreamer()
                        else -> {
                        }
                    }
                }
                .subscribe({ liveStreamEvents.onNext(it) }, logSentryError("liveStreamer.events", log)))
        // Forwarded into CamCore's own subjects so that callers keep one subscription across
        // streams.
        streamer.add(liveStreamer.rtmpConnected()
                .subscribe({ rtmpConnected.onNext(it) }, logSentryError("liveStreamer.rtmpConnected", log)))
        streamer.add(liveStreamer.errors()
                .subscribe({ errors.onNext(it) }, logSentryError("liveStreamer.errors", log)))
    }

    /**
     * Called after startStreaming's preparation succeeds and again by resumeStreaming after a
     * reconnect; needs both liveStreamer and camera set.
     */
    internal fun streamToUrl() {
        val streamer = liveStreamer!!
        val camera = camera!!

        // Stop button pressed on the camera
        val streamingSub = recordingStatus()
                .skip(1) // skip current recording status
                .filter { RecordingStatus.stopped == it && recordAndStream }
                .take(1) // react to the next stop of recording only
                .concatMap { camera.getSdCardStatus() }
                .doOnUnsubscribe { log.debug("camStopBtnPressed unsubscribed") }
                .subscribe({ status ->
                    log.debug("stop button pressed on cam. stopping streaming.")
                    // The bundle is filled by the streamer, tagged with the stop reason and logged
                    // before the SD card status decides which signal follows.
                    sentryBread("stop button pressed on cam. stopping streaming.")
                    val data = Bundle()
                    streamer.firebaseDataOnStreamStop(data)
                    data.putString("type", "camera_stop_button_pressed")
                    analytics.logEvent("stream_stop", data)

                    // A full or missing SD card is reported as a specific error instead of
                    // StoppedByCamera; in every case the stream is stopped.
                    when (status) {
                        ICameraFullStatus.SDCardStatus.Full -> {
                            errors.onNext(StorageFull())
                            stopStreaming()
                            return@subscribe
                        }
                        ICameraFullStatus.SDCardStatus.Missing -> {
                            errors.onNext(MissingSDCard())
                            stopStreaming()
                            return@subscribe
                        }
                        else -> {
                        }
                    }

                    liveStreamEvents.onNext(LiveStreamEvent(LiveStreamEvent.Type.StoppedByCamera))
                    stopStreaming()
                }, logSentryError("camStopBtnPressed", log))

        // Kept under CAM_SUB_STREAMING and in streamingSubscription, so stopStreaming ends the
        // stop-button watch.
        camera.putSub(CAM_SUB_STREAMING, streamingSub)
        streamingSubscription.add(streamingSub)

        // Mono 64k AAC is enabled for every camera except a Hero 4 Session.
        streamer.toMono64kAAC(!camera.isHero4Session())
        streamer.preview(previewTextureView, previewSurfaceEvents, renderStreamPreview)
        logoBitmap?.let { streamer.logo(it) }

        // stream() comes last, after audio, preview and logo are set on the streamer.
        streamer.stream(camera.getFrames(allocator()), allocator())
    }

    /**
     * Status passes through stopping to off; reaching off also ends the service binding from
     * startForegroundService.
     */
    fun stopStreaming() {
        log.debug("stop streaming")
        sentryBread("stop streaming")
        setStreamingStatus(StreamingStatus.stopping)

        // Subscriptions are cleared before the streamer is stopped, so the stream's own events no
        // longer reach CamCore.
        streamingSubscription.clear()

        liveStreamer?.stop()
        liveStreamer = null

        setStreamingStatus(StreamingStatus.off)
    }

    private fun stopStreamingInitiatedByStreamer() {
        // Clear the reference first so that stopStreaming() doesn't call liveStreamer.stop()
        liveStreamer = null
        // With liveStreamer already null, stopStreaming only clears subscriptions and updates
        // status.
        stopStreaming()
    }

    private fun resumeStreaming() {
        log.debug("Camera reconnected. resuming streaming")
        sentryBread("Camera reconnected. resuming streaming")
        // Takes one status, stops recording, waits a second, starts recording again, then streams
        // through the existing liveStreamer; the status stays paused until FirstFrameReady sets
        // live.
        val cameraSub = camera!!
                .getSharedStatusUpdates()
                .take(1)
                .concatMap { camera!!.stopRecord() }
                .delay(1, TimeUnit.SECONDS)
                .concatMap { camera!!.startRecord() }
                .subscribe({ streamToUrl() }, logSentryError("during stop/start record", log))
        camera!!.addSubs(cameraSub)
    }

    private fun startForegroundService() {
        // share() lets both branches below use one binding, and takeUntil ends it once the
        // streaming status reaches off.
        val connection = StreamingServiceConnection.bind(context)
                .takeUntil(streamingStatus().filter { it == StreamingStatus.off })
                .share()

        // The first branch pushes elapsed time to the service every 500 ms; integer division turns
        // 125,300,000 usec into 125 seconds.
        val foregroundServiceSub = Observable.merge(
                Observable.combineLatest<StreamingServiceConnection.Event, Long, Boolean>(connection.take(1), liveStreamer!!.streamDurationUsec().sample(500, TimeUnit.MILLISECONDS), { event, usecs ->
                    event.service.setTime(usecs / 1000000)
                    true
                }),

                connection
                        .filter { streamingServiceConnection -> streamingServiceConnection.eventType == StreamingServiceConnection.EventType.StopButton }
                        .doOnNext {
                            // Stop pressed in the notification: analytics are logged, then the
                            // stream is stopped.
                            log.debug("stop button pressed. unsubscribing current streaming")
                            sentryBread("stop button pressed in notification. unsubscribing current streaming")
                            val data = Bundle()
                            liveStreamer!!.firebaseDataOnStreamStop(data)
                            data.putString("type", "camera_stop_button_pressed")
                            analytics.logEvent("stream_stop", data)

                            // Stopping comes before the event, so StopRequestedByUser subscribers
                            // already see status off.
                            stopStreaming()
                            liveStreamEvents.onNext(LiveStreamEvent(LiveStreamEvent.Type.StopRequestedByUser))
                        })
                .doOnUnsubscribe { log.debug("foregroundServiceSub unsubscribed.") }
                .subscribe(logErrorObserver("foregroundServiceSub", log))

        // Held in streamingSubscription, so stopStreaming also unbinds the service.
        streamingSubscription.add(foregroundServiceSub)
    }

    private fun setRecordingStatus(status: RecordingStatus) {
        log.debug("Recording status: >> {}", status)
        this.recordingStatus.onNext(status)
    }

    private fun setStreamingStatus(status: StreamingStatus) {
        log.debug("Streaming status: >> {}", status)
        this.streamingStatus.onNext(status)
    }

    private fun isStorageFullError(err: Throwable): Boolean {
        return false
    }

    /**
     * Throws IllegalStateException at call time when no camera is connected. Otherwise it emits
     * the current status, stopping a recording first and failing with "could not stop record" if
     * the camera still reports recording.
     */
    fun ensureRecordingStopped(): Observable<ICameraStatus> {
        val camera = camera ?: throw IllegalStateException("camera == null in ensureRecordingStopped")
        return camera.sharedStatusUpdates
            .take(1)
            .concatMap {
                if (it.isRecording) {
                    camera.stopRecord()
                        .concatMap {
                            if (it.isRecording) {
                                Observable.error<ICameraStatus>(Exception("could not stop record"))
                            } else {
                                Observable.just(it)
                            }
                        }
                } else {
                    Observable.just(it)
                }
            }
    }

    /**
     * Only applied by streamToUrl to streams started later; a running stream keeps its current
     * logo.
     */
    fun setLogo(bitmap: Bitmap) {
        logoBitmap = bitmap
    }

    /**
     * Stored for future streams and applied at once to a running streamer, if there is one.
     */
    fun preview(textureView: TextureView,
                surfaceEvents: Observable<RxSurface.SurfaceEvent>,
                renderStreamPreview: Observable<Boolean>) {
        previewTextureView = textureView
        previewSurfaceEvents = surfaceEvents
        this.renderStreamPreview = renderStreamPreview
        liveStreamer?.preview(textureView, surfaceEvents, renderStreamPreview)
    }

    /**
     * Each call asks cameraConnect; streamToUrl calls it for both the frames and the stream.
     */
    fun allocator(): Allocator {
        return cameraConnect.allocator()
    }

    /**
     * asObservable hides the subjects so callers can read state but not push values.
     */
    fun cameraConnectionStatus(): Observable<Boolean> {
        return cameraConnectionStatus.asObservable()
    }

    fun streamingStatus(): Observable<StreamingStatus> {
        return streamingStatus.asObservable()
    }

    fun recordingStatus(): Observable<RecordingStatus> {
        return recordingStatus.asObservable()
    }

    fun recordDurationSec(): Observable<Int> {
        return recordDurationSec.asObservable()
    }

    fun liveStreamEvents(): Observable<LiveStreamEvent> {
        return liveStreamEvents.asObservable()
    }

    fun rtmpConnected(): Observable<Boolean> {
        return rtmpConnected.asObservable()
    }

    fun powerStatus(): Observable<Boolean> {
        return powerStatus.asObservable()
    }

    fun errors(): Observable<Throwable> {
        return errors.asObservable()
    }

    fun liveStreamer(): LiveStreamer? {
        return liveStreamer
    }

    fun camera(): ICamera? {
        return camera
    }

    /**
     * Added to all rather than streamingSubscription, so it outlives stopStreaming until destroy.
     * Integer division means 10,900,000 usec gives 10, which is not above 10; the first qualifying
     * value is at least 11,000,000 usec.
     */
    private fun sendStreamSuccessNotifications() {
        liveStreamer?.let { streamer ->
            all.add(streamer.streamDurationUsec()
                    .filter { it / 1000000 > 10 } // ignore streams shorter than 10 sec
                    .take(1)
                    .zipWith(streamer.streamSuccessInfo()) { _, info ->
                        analytics.logEvent("stream_success", info.analyticsBundle)
                        sendSlackNotification(info.slackMessage)
                    }
                    .concatMap { it }
                    .subscribe(logErrorObserver("sendStreamSuccessNotifications", log)))
        }
    }

    /**
     * A new OkHttpClient posts the message as JSON to a fixed webhook URL.
     */
    private fun sendSlackNotification(message: String): Observable<String> {
        log.debug("> Sending stream data to channel")
        val request = HttpUtils.postAsJsonRequest("https://hooks.slack.com/services/PLACEHOLDER_TEAM/PLACEHOLDER_CHANNEL/PLACEHOLDER_TOKEN", message)
        return OkHttpClient().okString(request)
    }

    /**
     * Unsubscribing all also runs each registered camera.disconnect(), and anything added to all
     * afterwards is unsubscribed at once, so the instance cannot be reused.
     */
    fun destroy() {
        log.debug("destroy")
        all.unsubscribe()
    }

    companion object {
        private val log = LoggerFactory.getLogger(CamCore::class.java)

        private val todoEnableStreamResume = false

        /**
         * Keys for the camera's putSub/getSub, letting a later call find and cancel a
         * subscription.
         */
        private const val CAM_SUB_STATUS = "camera status"
        private const val CAM_SUB_STREAMING = "streaming"
        private const val CAM_SUB_START_STREAM = "live url"

        /**
         * True only for a GoproCamera whose model is H4_SESSION; any other ICamera gives null,
         * which compares as false.
         */
        private fun ICamera.isHero4Session(): Boolean {
            return GoproModel.H4_SESSION == (this as? GoproCamera)?.model
        }
    }
}
