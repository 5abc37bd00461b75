/*
 * Controls a networked camera over HTTP and receives its preview video over UDP. The camera's
 * control description is fetched once and reused by every method that builds a settings URL.
 * Status JSON is polled on an adaptive interval and shared, so power detection, mode changes and
 * preview restarts all read the same stream. Preview packets arrive in pooled buffers on one
 * socket while a second socket sends keep-alives; each packet is copied into an allocator frame
 * and returned to the pool. Recording first caches the last media file, then sets the clock,
 * resets the encoder and presses the shutter.
 */
package io.live4.camera.gopro

import com.github.davidmoten.rx.RetryWhen
import com.google.common.annotations.VisibleForTesting
import com.google.gson.GsonBuilder
import com.vg.live.udp.RxUdp
import com.vg.live.video.AVFrame
import com.vg.live.worker.Allocator
import com.vg.live.worker.SimpleAllocator
import com.vg.util.Pool
import com.vg.util.RxUtil
import io.live4.apiclient.internal.HttpUtils
import io.live4.camera.FPS
import io.live4.camera.FpsRes
import io.live4.camera.ICamera
import io.live4.camera.ICameraFullStatus
import io.live4.camera.ICameraStatus
import io.live4.camera.LRVProfile
import io.live4.camera.VideoResolution
import io.live4.camera.VideoStandard
import io.live4.ignoreErrors
import io.live4.logSubscribe
import io.live4.logTraceEach
import io.live4.timeout
import okhttp3.OkHttpClient
import org.jcodec.common.model.Rational
import rx.Observable
import rx.functions.Action1
import rx.functions.Func0
import rx.functions.Func1
import rx.functions.Func2
import rx.schedulers.Schedulers
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.apache.commons.text.StringEscapeUtils

/**
 * bindSocket is called on every datagram socket this class opens (keep-alive and data) before it
 * is used, and macAddr is passed to wake by both connect and setPower.
 */
open class H4Camera @JvmOverloads constructor(cameraHttpBuilder: OkHttpClient.Builder = OkHttpClient.Builder(),
                                              protected val bindSocket: Action1<DatagramSocket> = Action1 { _ -> },
                                              protected val macAddr: String = "01:02:03:04:05:06") : GoproCamera(cameraHttpBuilder) {
    override fun getBatteryLevel(): Observable<ICameraFullStatus.Battery> {
        // The cast holds because the status stream is built only from Hero4Status.statusFromJson.
        return status.map { s -> toBatteryLevel((s as Hero4Status).internalBatteryLevel) }
    }

    private val gson = GsonBuilder().create()

    // Holds 256 reusable packets with 1328-byte buffers; the same 256 is the buffer count given to
    // RxUdp, and previewFrames returns each packet here once its bytes are copied out.
    internal val udpPacketPool: Pool<DatagramPacket> = Pool.createPool(256, Func0 { DatagramPacket(ByteArray(1328), 1328) })

    // signals a heartbeat once every 512 received packets
    private val updateHeartBeat = object : Action1<DatagramPacket> {
        var counter: Int = 0
        override fun call(p: DatagramPacket) {
            // Masking with 0x1FF fires on counts 0, 512, 1024 and so on; because 2^32 is a
            // multiple of 512, the rhythm survives Int wraparound.
            if ((counter++ and 0x1FF) == 0) heartBeat.onNext(true)
        }
    }

    protected val getGpControl: Observable<GpControlJs>

    private val getStatusRx: Observable<Hero4Status>

    val frameRates: Observable<List<FPS>>
        get() {
            // Names that map to FPS.Undefined are dropped, so the list can be shorter than
            // fpsNames.
            return getGpControl.map { gpc -> gpc.fpsNames.filter { s -> FPS.Undefined != (FPS.fpsFromName(s)) }.map { s -> FPS.fpsFromName(s) } }
        }

    init {
        // Every URL builder in this class reads this one parsed description through getGpControl.
        val gpControl: Observable<GpControlJs> = r(HttpUtils.GET("http://${BacPacUrls.CameraAddress}:8080/gp/gpControl"))
                .doOnNext { x -> log.debug("gpc json: {}", x) }
                .map { json -> GpControlJs.fromJson(gson, json) }
                .doOnNext { gpc -> log.debug("gpc: {}", gpc) }
                .compose(RxUtil.cacheFirstSuccessful())
        this.getGpControl = gpControl
        val statusLogged: AtomicBoolean = AtomicBoolean(false)
        // statusLogged limits raw status logging to the first response per instance; each status
        // is zipped with the control description because parsing needs both.
        val status: Observable<Hero4Status> = r(HttpUtils.GET("http://${BacPacUrls.CameraAddress}:8080/gp/gpControl/status"))
                .doOnNext { x -> if (statusLogged.compareAndSet(false, true)) log.debug("status json: {}", x) }
                .zipWith(gpControl, Func2<String, GpControlJs, Hero4Status> { x, gpc -> Hero4Status.statusFromJson(gson, x, gpc) })
        this.getStatusRx = status
        // Starts at 500 ms; a status with nextPollMsec > 0 sets the delay before the next fetch,
        // e.g. 2000 makes the next request start 2 s after this one completes.
        val pollIntervalMsec = AtomicLong(500)
        // repeatWhen re-fetches after each completion, any error restarts the chain after 5 s, and
        // share lets all subscribers use a single polling loop.
        _sharedStatusUpdates = status
                .doOnNext { s -> if (s.nextPollMsec > 0) pollIntervalMsec.set(s.nextPollMsec) }
                .repeatWhen { o -> o.concatMap { _ -> Observable.timer(pollIntervalMsec.get(), TimeUnit.MILLISECONDS) } }
                .retryWhen(RetryWhen.delay(5, TimeUnit.SECONDS).action { d -> log.debug("status update error retry in {}msec " + d.throwable(), d.durationMs(), this) }.build())
                .share()
        // Status items are discarded by ignoreElements, so emitted values come from heartBeat,
        // while the merge keeps status polling subscribed.
        val powered = sharedStatusUpdates.onBackpressureDrop().ignoreElements().map { true }.mergeWith(heartBeat.onBackpressureDrop())
        // With no item for 6 s the timeout is turned into false and the chain resubscribes;
        // distinctUntilChanged reports only transitions, e.g. true, true, false logs ON and then
        // OFF, until onDisconnected fires.
        sharedPowerStatus = powered.timeout(6, TimeUnit.SECONDS, "sharedPowerStatus")
                .onErrorResumeNext(Func1<Throwable, Observable<Boolean>> { t -> log.error("{} assume power off because " + t, this); Observable.just(false) })
                .repeat()
                .distinctUntilChanged()
                .takeUntil(onDisconnected())
                .doOnCompleted { log.debug("{} power status completed", this) }
                .doOnNext { b -> log.debug("{} camera power is {}", this, if (b) "ON" else "OFF") }
                .share()
    }

    // Payload sent to the camera's UDP port every 2.2 s by g4 while preview is subscribed.
    internal val keepAliveData: ByteArray = "_GPHD_:0:0:2:0.000000\n".toByteArray()

    override val status: Observable<out GoproStatus>
        get() = getStatusRx

    // Each step starts only after the previous one emits: wake, control description, first shared
    // status, DCIM listing; any error fails the connect.
    override fun connect(): Observable<out ICamera> {
        return wake(bindSocket, macAddr).concatMap { getGpControl }
                .concatMap { sharedStatusUpdates.take(1) }
                .concatMap { cherokee.getDCIM() }
                .map { this }
    }

    protected fun oneStatus(): Observable<out GoproStatus> {
        return sharedStatusUpdates.take(1)
    }

    // concat subscribes lazily, so the requests go out in order (standard, resolution, fps) with a
    // status read between each; last waits for all of them before a fresh status is emitted.
    override fun setFpsRes(fr: FpsRes): Observable<out ICameraStatus> {
        return getGpControl.concatMap { gpc ->
            val fps = r(HttpUtils.GET(gpc.videoFPSUrl(gpc.fpsToInt(fr.fps))))
            val res = r(HttpUtils.GET(gpc.videoResolutionUrl(gpc.resToInt(fr.res))))
            // The standard is sent as its enum ordinal, while fps and resolution are translated
            // through the control description.
            val std = r(HttpUtils.GET(gpc.videoFormatUrl(fr.standard.ordinal)))
            Observable.concat(std, oneStatus(), res, oneStatus(), fps).last()
        }.concatMap { d -> oneStatus() }
    }

    @VisibleForTesting
    open fun resetEncoder(): Observable<Boolean> {
        // Refuses while recording and returns true at once for H4_SESSION. Otherwise it sets a
        // 2,000,000 stream bitrate and a window size, then flips the video format away and back: a
        // current ordinal of 0 sends 1 then 0, and any other sends 0 then that ordinal.
        return getGpControl.zipWith(status, Func2<GpControlJs, GoproStatus, Pair<GpControlJs, Hero4Status>> { a, b -> Pair(a, b as Hero4Status) })
                .concatMap { pair: Pair<GpControlJs, Hero4Status> ->
                    val gpc: GpControlJs = pair.first
                    val status: Hero4Status = pair.second
                    if (status.isRecording) return@concatMap Observable.error(IllegalStateException("wont reset encoder while recording"))
                    // Throws NullPointerException if the control description has no info or
                    // firmware version.
                    val fwv: String = gpc.info?.firmware_version!!
                    val m: GoproModel = GoproModel.fromVersion(fwv)
                    if (GoproModel.H4_SESSION === m) return@concatMap Observable.just(true)
                    var streamWindowSize = 4
                    val option: GpControlJs.Option? = gpc.streamWindowSizeSetting?.getOptionByDisplayName("480")
                    if (option != null) {
                        streamWindowSize = option.value
                    } else {
                        // Falls back to window size value 4 when no option is shown as "480".
                        log.warn("Can't get gpc StreamWindowSizeSetting.OptionByDisplayName['480']. Using magic value " + 4)
                    }
                    val w = HttpUtils.GET(gpc.streamBitRateUrl(2000000))
                    val v = HttpUtils.GET(gpc.streamWindowSizeUrl(streamWindowSize))
                    val f1s: VideoStandard = status.videoStandard
                    val f0s = HttpUtils.GET(gpc.videoFormatUrl(if (f1s.ordinal == 0) 1 else 0))
                    val f1 = HttpUtils.GET(gpc.videoFormatUrl(f1s.ordinal))
                    // Only the two format requests are retried, up to 5 times at 500 ms intervals.
                    Observable.concat(
                            r(w),
                            r(v),
                            r(f0s)
                                    .retryWhen(RetryWhen.delay(500, TimeUnit.MILLISECONDS).maxRetries(5).build()),
                            r(f1)
                                    .retryWhen(RetryWhen.delay(500, TimeUnit.MILLISECONDS).maxRetries(5).build()))
                }.last().map { true }
    }

    override fun stopRecord(): Observable<out ICameraStatus> {
        // Sends shutter p=00 and then emits a freshly fetched status.
        return r(HttpUtils.GET("http://${BacPacUrls.CameraAddress}/gp/gpControl/command/shutter?p=00"))
                .doOnNext { s -> log.debug("stopRecord {}", StringEscapeUtils.escapeJava(s)) }
                .concatMap { _ -> status }
    }

    override fun startRecord(): Observable<out ICameraStatus> {
        // concat runs the media-file caching to completion before the start sequence begins.
        return Observable.concat(cacheLastMediaFile().toObservable(), doStartRecord())
    }

    private fun doStartRecord(): Observable<out ICameraStatus> {
        // The camera clock is set to now before the encoder reset; lastStartRecordTime is taken
        // when the shutter request answers.
        return r(HttpUtils.GET(Hero4Urls.setTime(System.currentTimeMillis())))
                .concatMap { resetEncoder() }
                .concatMap { r(HttpUtils.GET("http://${BacPacUrls.CameraAddress}/gp/gpControl/command/shutter?p=01")) }
                .doOnNext { s -> lastStartRecordTime = System.currentTimeMillis() }
                .doOnNext { s -> log.debug("startRecord {}", StringEscapeUtils.escapeJava(s)) }
                .concatMap { _ -> status }
    }

    override fun getResolutions(): Observable<List<VideoResolution>> =
        getGpControl.map { gpc ->
            gpc.resolutionNames.map { s ->
                val r: VideoResolution = VideoResolution.resolutionFromName(s)
                // Unlike frameRates, unknown names are kept as Undefined and logged.
                if (VideoResolution.Undefined === r) log.warn("unknown resolution {}", s)
                r
            }
        }

    override fun getPreviewFrames(allocator: Allocator): Observable<AVFrame> {
        // The filter hands non-video frames back to the allocator, so only video frames go
        // downstream.
        val frames = previewFrames(allocator).filter(SimpleAllocator.releaseNonVideo(allocator))
        val previewFrames = frames.logSubscribe(this.toString() + " previewFrames", log)
        // The preview is restarted first, and frames are subscribed only after the restart emits.
        return restartPreview().concatMap { d -> previewFrames }
    }

    protected fun previewFrames(allocator: Allocator): Observable<AVFrame> {
        // Parsing runs on parserScheduler; each packet is copied into an allocator buffer and
        // released at once, so the 256-packet pool keeps cycling.
        return G4Packet.frames(allocator, g4()
                .observeOn(parserScheduler)
                .map { d ->
                    val avf = allocator.copy(d.getData(), d.getOffset(), d.getLength())
                    udpPacketPool.release(d)
                    avf
                })
                .doOnNext { f -> if (f.getDuration() >= f.getTimescale() || f.getDuration() <= 0) log.debug("weird frame duration {} {}", f.getDuration(), f) }
    }

    internal fun restartPreview(): Observable<Boolean> {
        val done = Observable.just(true)
        val once = Observable.concat(disablePreview(), onPreviewDisabled(), enablePreview(), onPreviewEnabled())
        val ensureRestartPreviewOnce = once.logSubscribe(this.toString() + " restartPreview", log).last()
        // In Broadcast mode nothing is restarted. Otherwise it disables preview, waits for
        // streamEnabled 0, enables preview, then waits for streamEnabled 1.
        return oneStatus().concatMap { st -> if (st.goproMode === GoproMode.Broadcast) done else ensureRestartPreviewOnce }.doOnNext { b -> log.debug("restartPreview " + b) }
    }

    override fun getSdCardStatus(): Observable<ICameraFullStatus.SDCardStatus> {
        // Code 0 is OK, 1 Full and 2 Missing; any other value becomes Undefined.
        val sdCard: Observable<Int> = status.map { st -> (st as Hero4Status).getSdCard() }
        return sdCard.map { s ->
            when (s) {
                0 -> ICameraFullStatus.SDCardStatus.OK
                1 -> ICameraFullStatus.SDCardStatus.Full
                2 -> ICameraFullStatus.SDCardStatus.Missing
                else -> ICameraFullStatus.SDCardStatus.Undefined
            }
        }
    }

    private fun onPreviewEnabled(): Observable<Boolean> = onPreview(true)

    private fun onPreview(state: Boolean): Observable<Boolean> {
        // Inspects at most five shared status updates; if none match, defaultIfEmpty still emits
        // true. At the 500 ms default that caps the wait near 2.5 s.
        return sharedStatusUpdates.cast(Hero4Status::class.java).take(5)
                .filter { s ->
                    val v = s.streamEnabled
                    log.trace("streamEnabled {}", v)
                    if (state) 1 == v else 0 == v
                }
                .take(1).map { d -> true }.defaultIfEmpty(true)
    }

    private fun onPreviewDisabled(): Observable<Boolean> = onPreview(false)

    @VisibleForTesting
    fun g4(): Observable<DatagramPacket> {
        // keep-alive packets are sent every 2.2 seconds while the preview stream is subscribed
        val keepAliveObservable = Observable.using(
                Func0<DatagramSocket> {
                    val s = DatagramSocket()
                    bindSocket.call(s)
                    s.soTimeout = 5000
                    s
                },
                Func1<DatagramSocket, Observable<DatagramPacket>> { socket ->
                    Observable.fromCallable {
                        val p = DatagramPacket(keepAliveData, keepAliveData.size, BacPacUrls.CameraInetAddress, BacPacUrls.CameraUdpPort)
                        log.trace("send keepAlivePacket {}", p)
                        socket.send(p)
                        p
                    }.doOnError { e -> log.error("udp keepAlive error " + e, e) }
                            .ignoreErrors()
                            .subscribeOn(Schedulers.io())
                            .repeatWhen { op -> op.delay(2200, TimeUnit.MILLISECONDS) }
                },
                Action1<DatagramSocket> { s -> s.close() }
        ).subscribeOn(Schedulers.io())
        val dataObservable = Observable.using(
                Func0<DatagramSocket> {
                    // Listens on local port 8554 with a 339968-byte receive buffer; the read
                    // timeout is 10 s for the H7 silver and white models and 5 s for all others.
                    val s = DatagramSocket(8554)
                    s.receiveBufferSize = 339968
                    bindSocket.call(s)
                    s.soTimeout = when (model) {
                        GoproModel.H7_SILVER, GoproModel.H7_WHITE -> 10000
                        else -> 5000
                    }
                    s
                },
                Func1<DatagramSocket, Observable<DatagramPacket>> { s ->
                    RxUdp.udpPackets(s,
                            Func0<DatagramPacket> { udpPacketPool.acquire() },
                            Action1<DatagramPacket> { pool -> udpPacketPool.release(pool) }, 256)
                },
                Action1<DatagramSocket> { s -> s.close() }
        ).doOnNext(updateHeartBeat)
        // Keep-alive items are ignored, but merging keeps that socket alive for as long as data is
        // subscribed.
        return Observable.merge(dataObservable, keepAliveObservable.ignoreElements())
    }

    private fun enablePreview(): Observable<Boolean> {
        // single requires exactly one response, so none or several end in an error.
        val request = getGpControl.concatMap { gpc -> r(HttpUtils.GET(Hero4Urls.getRestartPreviewUrl(gpc))) }.single()
        return request.logTraceEach(this.toString() + " enablePreview", log).map { a -> true }
    }

    private fun disablePreview(): Observable<Boolean> {
        val req = getGpControl.concatMap { gpc -> r(HttpUtils.GET(Hero4Urls.getStopPreviewUrl(gpc))) }.single()
        return req.logTraceEach(this.toString() + " disablePreview", log).map { a -> true }
    }

    override fun version(): Observable<String> {
        return getGpControl.map { gpc -> gpc.info?.firmware_version!! }
    }

    override fun getLatestMediaFileUrl(): Observable<String> {
        val result: Observable<String>
        // H4_SESSION guesses the next file URL and falls back to cherokee.mediaFileUrl on error;
        // other models build the URL from the DCIM listing and the parsed leinfoSav bytes.
        if (model === GoproModel.H4_SESSION) {
            result = guessNextMediaFileUrl().onErrorResumeNext(Func1<Throwable, Observable<String>> { e -> cherokee.mediaFileUrl })
        } else {
            result = cherokee.getDCIM().concatMap { dcim ->
                cherokee.leinfoSav
                        .map { bytes -> parseLastFileInfo(bytes) }
                        .map { i -> Cherokee.buildFileUrl(dcim, i.looping, i.folderIdx, i.loopingSequenceIdx, i.fileIdx) }
            }
        }
        return result
    }

    override fun lrvProfile(s: ICameraStatus): LRVProfile {
        val p = _profile(s)!!
        // A profile with no aacHex gets "1288" on H4_SESSION and "1190" on other models.
        if (p.aacHex == null) p.aacHex = if (GoproModel.H4_SESSION === model) "1288" else "1190"
        return p
    }

    // Tries the key "fps,resolution,standard,LRV", then the same key with the inverted standard.
    // If neither matches, or there is no map, it returns a bare profile with only fps set.
    private fun _profile(s: ICameraStatus): LRVProfile? {
        val profileMap = profileMap
        if (profileMap != null && s is Hero4Status) {
            val profileStr = s.fps.toString() + "," + s.videoResolution + "," + s.videoStandard + ",LRV"
            val altProfileStr = s.fps.toString() + "," + s.videoResolution + "," + s.videoStandard.invert() + ",LRV"
            if (profileMap.containsKey(profileStr)) return profileMap[profileStr]
            if (profileMap.containsKey(altProfileStr)) return profileMap[altProfileStr]
            log.warn("{} not supported for camera model {}. expect app to crash or fail to stream.", profileStr, model)
        }
        log.warn("no profileMap or LRV not supported for camera model {}. expect app to crash or fail to stream.", model)
        val p = LRVProfile()
        // 24, 25 and 30 keep their own ratio, 48 becomes 24000/1001, 50 becomes 25/1 and 60
        // becomes 30000/1001; any other rate throws.
        val fps0: Rational = when (s.fps) {
            FPS.FPS24, FPS.FPS25, FPS.FPS30 -> Rational(s.fps!!.num, s.fps!!.den)
            FPS.FPS48 -> Rational(24_000, 1_001)
            FPS.FPS50 -> Rational(25, 1)
            FPS.FPS60 -> Rational(30_000, 1_001)
            else -> throw RuntimeException("unsupported fps " + s.fps)
        }
        p.fps = fps0
        return p
    }

    override fun setMode(mode: GoproMode, subMode: Int): Observable<ICameraStatus> {
        // Completes only when a shared status reports the requested mode's ordinal; takeFirst
        // keeps waiting until then.
        return r(HttpUtils.GET(Hero4Urls.setModeUrl(mode.ordinal, subMode)))
                .concatMap { s -> sharedStatusUpdates.takeFirst { status -> status.mode == mode.ordinal } }
    }

    override fun disableProtune(): Observable<Boolean> {
        return getGpControl.concatMap({ gpc -> r(HttpUtils.GET(Hero4Urls.disableProtune(gpc))) }).map { a -> true }
    }

    override fun setPower(on: Boolean): Observable<Boolean> {
        // Sends the wake with bindSocket and macAddr, then emits true one second later.
        return wake(bindSocket, macAddr)
                .delay(1, TimeUnit.SECONDS)
                .map { d -> true }
    }

    override fun wallClockLag(status: GoproStatus): Long {
        return when (model) {
            // Returns -1000 ms for H4_SESSION and 200 ms for every other model.
            GoproModel.H4_SESSION -> -1000L
            else -> 200L
        }
    }

    // Built by parseLastFileInfo; getLatestMediaFileUrl passes all four fields to
    // Cherokee.buildFileUrl.
    class LastFileInfo (val looping: Boolean, val folderIdx: Int, val loopingSequenceIdx: Int, val fileIdx: Int)
}
