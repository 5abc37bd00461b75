/*
 * Drives a Hero3-style camera through three helpers that share one HTTP client: BacPac supplies
 * the password and power state, Hero3 sends password-bearing commands and streams status, and
 * Cherokee lists media. Most commands take the password from pwdRx, send a GET, then wait for
 * fresh status. Power state comes from BacPac status updates, which are retried and shared until
 * disconnect. Preview turns the camera's live stream on, follows its HLS playlist, downloads each
 * new segment and demuxes frames. On unsubscribe it turns preview off through a tracked
 * subscription that enablePreview can cancel.
 */
package io.live4.camera.gopro

import com.github.davidmoten.rx.RetryWhen
import com.google.common.annotations.VisibleForTesting
import com.google.common.base.Throwables
import com.vg.live.video.AVFrame
import com.vg.live.video.TSDemuxer
import com.vg.live.worker.Allocator
import com.vg.live.worker.SimpleAllocator
import com.vg.util.MediaSeq
import com.vg.util.SentryUtil
import io.live4.apiclient.internal.HttpUtils
import io.live4.apiclient.internal.HttpUtils.GET
import io.live4.camera.FpsRes
import io.live4.camera.ICamera
import io.live4.camera.ICameraFullStatus
import io.live4.camera.ICameraStatus
import io.live4.camera.LRVProfile
import io.live4.camera.VideoResolution
import io.live4.camera.VideoStandard
import io.live4.ignoreErrors
import io.live4.network.okString
import io.live4.network.requestBytesPooled
import io.live4.timeout
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import org.slf4j.LoggerFactory
import rx.Observable
import rx.functions.Func1
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class H3Camera @JvmOverloads constructor (
        cameraHttpBuilder: OkHttpClient.Builder = OkHttpClient.Builder()
) : GoproCamera(cameraHttpBuilder) {
    private val bacPac = BacPac(cameraHttp)
    /**
     * Password stream that every command URL below is built from; Hero3 is given the same stream.
     */
    private val pwdRx = bacPac.password

    private val hero3 = Hero3(pwdRx, cameraHttp)

    init {
        // Assigned here because the inherited property must exist before connect and
        // getLatestMediaFileUrl use it.
        cherokee = Cherokee(cameraHttp)

        // The flag flips on the first update, so only the first status is logged and later ones
        // pass silently.
        val ab = AtomicBoolean()
        _sharedStatusUpdates = hero3.sharedStatusUpdates.doOnNext({
            if (ab.compareAndSet(false, true)) {
                log.debug("h3 status {}", it)
            }
        })

        // Errors are retried up to 10 times, 500 ms apart. Each status becomes a readiness boolean
        // with repeats dropped, so subscribers see only ON/OFF changes. The stream ends on
        // disconnect and is shared among subscribers.
        sharedPowerStatus = bacPac
                .sharedStatusUpdates
                .retryWhen(RetryWhen
                        .delay(500, TimeUnit.MILLISECONDS)
                        .maxRetries(10)
                        .action {
                            log.warn("h3 power error retry in {}msec " + Throwables.getRootCause(it.throwable()), it.durationMs())
                        }
                        .build())
                .map { it.isDefinitelyReady() }
                .distinctUntilChanged()
                .takeUntil(onDisconnected())
                .doOnError { log.warn("h3 power error $it") }
                .doOnCompleted { log.debug("{} power status completed", this) }
                .doOnNext({ log.debug("{} camera power is {}", this, if (it) "ON" else "OFF") })
                .share()
    }

    override val status: Observable<Hero3Status> get() = hero3.getStatus()

    override fun getBatteryLevel(): Observable<ICameraFullStatus.Battery> = status
            .map(Hero3Status::internalBatteryLevel)
            .map { toBatteryLevel(it) }

    /**
     * Each step starts only when the previous one emits: password, BacPac status, the first shared
     * status, then the DCIM listing. Whatever getDCIM emits is mapped to this camera.
     */
    override fun connect(): Observable<ICamera> = pwdRx
            .doOnNext { log.debug("BacPac ok: {}", it) }
            .concatMap { _ -> bacPac.status }
            .doOnNext { log.debug("BacPacStatus: {}", it) }
            .concatMap { _ -> sharedStatusUpdates.take(1) }
            .concatMap { _ -> cherokee.getDCIM() }
            .map { this }

    override fun getSdCardStatus() = status
            .map(Hero3Status::sdCardStatus)

    override fun setFpsRes(fr: FpsRes) =
            pwdRx.concatMap { pwd: String ->
                val fps = HttpUtils.GET(Hero3Urls.setFpsUrl(pwd, Hero3Status.fpsInt(fr.fps)))
                        .let(::r)
                val res = HttpUtils.GET(Hero3Urls.setVidResUrl(pwd, Hero3Status.resInt(fr.res)))
                        .let(::r)
                val std = HttpUtils.GET(Hero3Urls.setVideoStandardUrl(pwd, fr.standard))
                        .let(::r)

                // concat subscribes in standard, resolution, fps order, and last waits for the
                // final reply before a fresh status is fetched.
                Observable.concat(std, res, fps).last()
            }.concatMap { _ ->
                status
            }

    override fun stopRecord(): Observable<Hero3Status> = hero3.stopRecord()

    /**
     * The last media file is cached before recording starts, and lastStartRecordTime is stamped on
     * every emission of the combined stream.
     */
    override fun startRecord(): Observable<Hero3Status> =
            Observable.concat(cacheLastMediaFile().toObservable(),
                    hero3.startRecord()
            ).doOnNext { lastStartRecordTime = System.currentTimeMillis() }

    override fun getResolutions() = Observable.empty<List<VideoResolution>>()

    override fun getPreviewFrames(allocator: Allocator): Observable<AVFrame> {
        // Enabling preview is retried every second with no retry limit.
        val turnPreviewOn = enablePreview()
                .retryWhen(RetryWhen.delay(1, TimeUnit.SECONDS).action {
                    log.error("retry previewON in {} msec because {}", it.durationMs(), it.throwable().toString())
                }.build())

        val demuxFrames = TSDemuxer.demuxFrames(ts(allocator), allocator)
                .doOnNext {
                    previewLog.trace("preview frame {}", it)
                }.filter(SimpleAllocator.releaseNonVideo<AVFrame>(allocator))

        // Frames are demuxed only after the preview-on request emits.
        return turnPreviewOn.concatMap {
            demuxFrames
        }.doOnUnsubscribe {
            log.debug("previewFrames unsubscribe")
            // Preview-off runs fire-and-forget with errors ignored. It is stored under
            // "disablePreview" so a later enablePreview can cancel it.
            val subscription = disablePreview().ignoreErrors()
                    .subscribe({ log.debug("previewOFF ok") }, SentryUtil.logSentryError("previewOFF", log))
            putSub("disablePreview", subscription)
        }
    }

    @VisibleForTesting
    fun ts(allocator: Allocator): Observable<ByteBuffer> {
        val playlistUrl = "http://${BacPacUrls.CameraAddress}:8080/live/amba.m3u8"
        val baseUrl = playlistUrl.toHttpUrlOrNull()!!

        return HLSDownloader
                .hls(playlistUrl, cameraHttp, HLSDownloader.highRes)
                .retryWhen(RetryWhen.delay(1, TimeUnit.SECONDS).action {
                    log.error("retry HLS in {} msec because {}", it.durationMs(), it.throwable().toString())
                }.build())
                .onBackpressureDrop { log.debug("hls preview drop {}", it) }
                .concatMapIterable {
                    // Segments are numbered upward from the playlist's mediaSequence, for example
                    // 40, 41, 42, and resolved against the playlist URL. The scan step keeps the
                    // highest number seen and distinctUntilChanged drops repeats, so refreshes
                    // listing 40-42 and then 41-43 yield 40, 41, 42, 43. skip(8) then discards the
                    // first eight segments.
                    val atomicInteger = AtomicInteger(it.second.mediaSequence)
                    it.second.mediaList.map {
                        MediaSeq(atomicInteger.getAndIncrement(), baseUrl.resolve(it.url)!!)
                    }
                }.scan { s1, s2 -> if (s1.mseq > s2.mseq) s1 else s2 }
                .distinctUntilChanged(Func1<MediaSeq, Int> { it.mseq })
                .skip(8)
                .concatMap {
                    // A failed segment download is logged and skipped instead of ending the
                    // stream; the downloaded bytes are copied into an allocator buffer.
                    GET(it.value).let { cameraHttp.requestBytesPooled(it, previewLog) }.onErrorResumeNext { e: Throwable ->
                        log.error("cant download HLS ts {}", e.toString())
                        Observable.empty<ByteArray>()
                    }
                }.map { allocator.copy(it, 0, it.size) }
    }

    /**
     * Subscribing cancels any pending preview-off left by an earlier unsubscribe, so that turn-off
     * cannot land after preview is re-enabled.
     */
    @VisibleForTesting
    fun enablePreview(): Observable<ByteArray> = pwdRx
            .concatMap { pwd -> cameraHttp.requestBytesPooled(GET(Hero3Urls.previewUrl(pwd, true)), previewLog) }
            .doOnSubscribe { getSub("disablePreview").unsubscribe() }

    private fun disablePreview(): Observable<ByteArray> = pwdRx
            .concatMap { pwd -> cameraHttp.requestBytesPooled(GET(Hero3Urls.previewUrl(pwd, false)), previewLog) }

    /**
     * The guessed URL is tried first; on any error, the listing from Cherokee is used.
     */
    override fun getLatestMediaFileUrl(): Observable<String> =
            guessNextMediaFileUrl().onErrorResumeNext { _: Throwable ->
                cherokee.mediaFileUrl
            }


    /**
     * When the found profile has no aacHex, "1190" is set on the returned profile object itself.
     */
    override fun lrvProfile(status: ICameraStatus): LRVProfile? {
        return _profile(status)?.apply {
            if (aacHex == null)
                aacHex = "1190"
        }
    }

    // Looks up the LRV profile by "fps,resolution,standard,LRV", trying PAL first, then NTSC
    private fun _profile(status: ICameraStatus): LRVProfile? {
        // Throws when profileMap is unset. The fallback guess needs a non-null status.fps,
        // otherwise `!!` throws.
        val profiles = profileMap ?: throw IllegalStateException("profileMap == null for camera $model")

        val pal = "${status.fps},${status.videoResolution},${VideoStandard.PAL},LRV"
        val ntsc = "${status.fps},${status.videoResolution},${VideoStandard.NTSC},LRV"

        return when {
            pal in profiles -> profiles[pal]
            ntsc in profiles -> profiles[ntsc]
            else -> LRVProfile.guessLRVProfile(status.videoResolution, status.fps!!, model)
        }
    }

    /**
     * The request times out after 5 s and is retried up to 3 times. The first run of non-'H'
     * characters is then removed, so "ab HD3" becomes "HD3".
     */
    override fun version(): Observable<String> =
            GET("http://${BacPacUrls.CameraAddress}/camera/cv")
                    .let { it to cameraHttp.okString(it, true) }
                    .let { (req, resp) -> resp.timeout(5, TimeUnit.SECONDS, "${req.method} ${req.url}") }
                    .retry(3)
                    .map { it.replaceFirst("[^H]+".toRegex(), "") }

    /**
     * After the mode command, completes on the first shared status whose mode equals mode.ordinal.
     */
    override fun setMode(mode: GoproMode, subMode: Int): Observable<ICameraStatus> =
            pwdRx.concatMap {
                GET(Hero3Urls.setMode(it, mode.ordinal))
                        .let { r(it) }
            }.concatMap {
                sharedStatusUpdates.takeFirst { it.mode == mode.ordinal }
            }

    /**
     * Emits true for each reply to the Protune command.
     */
    override fun disableProtune() = pwdRx
            .concatMap { GET(Hero3Urls.disableProtune(it)).let { r(it) } }
            .map { true }

    override fun setPower(on: Boolean): Observable<Boolean> {
        // After BacPac acknowledges the power command, the result comes from powerStatus().
        val setPowerRx = bacPac.setPower(on)
                .concatMap { powerStatus() }
        return setPowerRx
    }

    /**
     * A fixed lag of -500 ms is returned whatever the status.
     */
    override fun wallClockLag(status: GoproStatus) = -500L

    companion object {
        private val log = LoggerFactory.getLogger(H3Camera::class.java)
        /**
         * A separate logger name lets per-frame and per-segment preview logging be tuned apart
         * from the main log.
         */
        private val previewLog = LoggerFactory.getLogger("${H3Camera::class.java.name}.preview")

    }
}
