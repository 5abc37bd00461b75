/*
 * Base class for GoPro cameras that are reached over HTTP: every response from the camera client
 * counts as a heartbeat, and `setup` reads the firmware version to choose the model and load its
 * LRV profile map. `getFrames` waits for a recording status and downloads the current media file
 * progressively. If that file ends, the download moves on to the next file. The bytes are parsed
 * into audio and video frames on a shared parser pool, and each frame gets timing and codec
 * headers from the profile and then wall-clock timestamps. `cacheLastMediaFile` fills
 * `latestMediaFile`, which `guessNextMediaFileUrl` later reads. `setup` must run before
 * `nearestSupportedStreamingResolution`, because only `setup` fills `profileMap`.
 */
package io.live4.camera.gopro

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.vg.live.video.ADTSHeader
import com.vg.live.video.AVFrame
import com.vg.live.video.AVFrameUtil
import com.vg.live.video.H264Utils
import com.vg.live.worker.Allocator
import com.vg.live.worker.SimpleAllocator
import com.vg.util.Buffers
import com.vg.util.DaemonThreadFactory
import com.vg.util.TimeUtil
import io.live4.apiclient.internal.HttpUtils
import io.live4.camera.BaseCamera
import io.live4.camera.FpsRes
import io.live4.camera.ICamera
import io.live4.camera.ICameraFullStatus.Battery
import io.live4.camera.ICameraStatus
import io.live4.camera.LRVProfile
import io.live4.camera.UnsupportedCameraException
import io.live4.ignoreErrors
import io.live4.network.discardBody
import io.live4.network.ok
import io.live4.network.okString
import io.live4.network.responseRx
import io.live4.timeout
import io.live4.transcoder.realtimeAV
import org.apache.commons.io.FilenameUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import rx.Completable
import rx.Observable
import rx.Scheduler
import rx.Single
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.apache.commons.lang3.StringUtils
import io.live4.transcoder.Codecs

/**
 * Timeouts and the heartbeat interceptor are added to the given builder, so any timeouts the
 * caller set on it are overridden with 10 seconds.
 */
abstract class GoproCamera(cameraHttpBuilder: OkHttpClient.Builder) : BaseCamera() {
    /**
     * Stays UNKNOWN until `setup` sets it from the version string; the `ICamera` extensions at the
     * end of this file read it.
     */
    var model = GoproModel.UNKNOWN
        protected set

    /**
     * Null until `setup` loads it, and `nearestSupportedStreamingResolution` throws while it is
     * null.
     */
    protected var profileMap: Map<String, LRVProfile>? = null

    /**
     * Emits true after each response returned by `cameraHttp`; nothing in this class subscribes to
     * it.
     */
    protected val heartBeat = PublishSubject.create<Boolean>()

    // every camera response counts as a heart beat
    protected val cameraHttp: OkHttpClient =
            cameraHttpBuilder
                    .readTimeout(10, TimeUnit.SECONDS)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .addInterceptor { chain ->
                        val response = chain.proceed(chain.request())
                        // This runs only after `proceed` returns, so a request that throws emits
                        // nothing, while a response with any status code still counts.
                        heartBeat.onNext(true)
                        response
                    }
                    .build()

    /**
     * Base wall-clock time passed to `wctsFromPts` in `getFrames`; it stays 0 here unless a
     * subclass sets it.
     */
    protected var lastStartRecordTime = 0L

    /**
     * Holds a file name whose ".MP4" was replaced by ".LRV"; it is null until `cacheLastMediaFile`
     * succeeds, or if the media list has no last file.
     */
    protected var latestMediaFile: String? = null

    /**
     * Built over `cameraHttp`, so requests made through `cherokee` also tick the heartbeat.
     */
    var cherokee = Cherokee(cameraHttp)

    abstract fun setMode(mode: GoproMode, subMode: Int): Observable<out ICameraStatus>

    abstract fun disableProtune(): Observable<Boolean>

    /**
     * Fails by default; only subclasses that override this can change the stream resolution.
     */
    open fun setStreamResolution(height: Int): Single<Boolean> {
        return Single.error<Boolean>(RuntimeException("setStreamResolution not implemented"))
    }

    /**
     * Guesses the URL of the media file that follows the latest known one and checks with a HEAD request
     * that it exists.
     *
     * @return URL of the next media file
     */
    internal fun guessNextMediaFileUrl(): Observable<String> {

        // Any HEAD failure, including the 5-second timeout from `r`, is replaced by an
        // IllegalStateException that names the guessed URL, so the original cause reaches only the
        // debug log.
        fun asNextMedia(mediaFolder: String): Observable<String> {
            val url = "${Cherokee.mediaServerBaseUrl}/${mediaFolder}/${Cherokee.maybeNextMediaName(latestMediaFile)}"
            log.debug("newUrl = {}", url)
            val request = HttpUtils.HEAD(url)
            val res = r(request)
                    .doOnNext { log.debug("newMediaFile exists {}", url) }
                    .doOnError { err -> log.debug("newMediaFile not found {} " + err, url) }
                    .map { url }
                    .onErrorResumeNext(Observable.error(IllegalStateException("File not found ${url}")))
            return res
        }

        // Looks at a single status only; if the camera is not recording, or either the latest file
        // name or its guessed successor is blank, the result fails at once without any request.
        return sharedStatusUpdates
                .take(1)
                .map { it.isRecording }
                .concatMap { isRecording ->
                    if (!isRecording || !StringUtils.isNotBlank(latestMediaFile) || !StringUtils.isNotBlank(Cherokee.maybeNextMediaName(latestMediaFile))) {
                        return@concatMap Observable.error<String>(IllegalStateException("guessNextMediaFileUrl exception, isRecording = $isRecording latestMediaFile = $latestMediaFile"))
                    } else {
                        // One HEAD probe is made for each folder that `mediaFolder` emits, in
                        // order.
                        return@concatMap cherokee.mediaFolder.concatMap { asNextMedia(it) }
                    }
                }
    }

    /**
     * On a range-not-satisfiable error, the file is treated as ended and the method moves to the
     * next name: after a HEAD check it calls itself on that URL, so a recording split over several
     * files is read as one stream. Other errors, or a next name equal to the current one, pass the
     * original error through.
     */
    protected fun download(url: HttpUrl, allocator: Allocator): Observable<ByteBuffer> {
        return CameraDownloader.progressiveDownloadRetry(cameraHttp, url, allocator)
                .onErrorResumeNext { e ->
                    if (CameraDownloader.requestRangeNotSatisfied(e)) {
                        val mediaFilename = FilenameUtils.getName(url.toString())
                        val newMediaFile = Cherokee.nextMediaName(mediaFilename)
                        log.debug("newMediaFile {}", newMediaFile)
                        if (mediaFilename != newMediaFile) {
                            // A relative file name resolves against the current URL's directory,
                            // so only the last path segment changes.
                            val newUrl = url.resolve(newMediaFile)!!
                            val request = HttpUtils.HEAD(newUrl)
                            r(request)
                                    .doOnNext { log.debug("newMediaFile exists at {}", newUrl) }
                                    .doOnError { err -> log.debug("newMediaFile doesnt exist at {} {}", newUrl, err) }
                                    .concatMap { download(newUrl, allocator) }
                        } else {
                            log.warn("newMediaFile == mediaFilename {} {}", newMediaFile, mediaFilename)
                            Observable.error<ByteBuffer>(e)
                        }
                    } else {
                        Observable.error<ByteBuffer>(e)
                    }
                }
    }

    /**
     * Camera codes 0 to 4 map to levels. For example, 4 gives Charging; null or any other value is
     * logged and gives Undefined.
     */
    protected fun toBatteryLevel(batteryLevel: Int?): Battery {
        return when (batteryLevel) {
            0 -> Battery.Dying
            1 -> Battery.OneBar
            2 -> Battery.TwoBars
            3 -> Battery.ThreeBars
            4 -> Battery.Charging
            else -> {
                log.error("Unknown battery level: {}", batteryLevel)
                Battery.Undefined
            }
        }
    }

    internal fun cacheLastMediaFile(): Completable {
        return cherokee.gpMediaList
                .doOnNext { gpMediaList ->
                    latestMediaFile = Cherokee.lastMediaFile(gpMediaList)?.replace(".MP4", ".LRV")
                    log.debug("last media file is {}", latestMediaFile)
                }
                .doOnError { e -> log.error("getGPMediaList error " + e) }
                .ignoreElements()
                .ignoreErrors()
                .toCompletable()
    }

    /* HEAD requests discard the body and emit an empty string */
    protected fun r(request: Request): Observable<String> {
        // For HEAD requests only the status matters: the body is discarded and an empty string
        // stands for success.
        val rx = if ("HEAD".equals(request.method, ignoreCase = true)) {
            cameraHttp.responseRx(request).ok().map { response ->
                response.discardBody()
                ""
            }
        } else {
            cameraHttp.okString(request)
        }
        // This 5-second limit covers the whole call and is shorter than the client's 10-second
        // timeouts.
        return rx.timeout(5, TimeUnit.SECONDS, "${request.method} ${request.url}")
                .doOnError { e -> log.error("{} {} {}", request.method, request.url.toString(), e.toString()) }
                .doOnSubscribe { log.trace("{} {}", request.method, request.url.toString()) }
    }

    abstract fun version(): Observable<String>

    /**
     * Each emitted version sets `model` again and reloads `profileMap`. An IOException from
     * `loadProfile` ends the stream with an error.
     */
    override fun setup(): Observable<ICamera> {
        return version().doOnNext { log.debug("GoPro version {}", it) }
                .doOnNext {
                    model = GoproModel.fromVersion(it)
                    val gson = GsonBuilder().create()
                    profileMap = loadProfile(gson, model)
                }
                .map { this }
    }

    /**
     * Returns null here, and `getFrames` applies `!!` to the result, so a subclass must override
     * this before frames can be read.
     */
    protected open fun lrvProfile(s: ICameraStatus): LRVProfile? {
        return null
    }

    /**
     * Picks the profile LRV entry nearest to the fps and resolution reported in `status`.
     */
    open fun nearestSupportedStreamingResolution(status: ICameraStatus): FpsRes? {
        if (profileMap == null) {
            throw UnsupportedCameraException("unsupported camera $model")
        }
        val supported = SupportedResolution.allSupportedLRVs(profileMap!!)
        return SupportedResolution.nearest(FpsRes.fpsResFromStatus(status), supported)
    }

    /**
     * Always throws in this base class.
     */
    open fun nearestSupportedBroadcastResolution(status: ICameraStatus): FpsRes? =
            throw UnsupportedCameraException("unsupported camera $model")

    override fun getFrames(allocator: Allocator): Observable<AVFrame> {

        fun parseGoproData(data: Observable<ByteBuffer>, allocator: Allocator): Observable<AVFrame> {
            return parseFrames(data, allocator)
                    .filter(SimpleAllocator.releaseUnknown(allocator))
        }

        // Waits for the first status that shows recording with at least one second elapsed, so the
        // media file likely has data before download starts.
        return sharedStatusUpdates
                .filter { it.isRecording && it.seconds >= 1 }
                .take(1)
                .doOnNext { log.debug("fpsres {}@{}", it.videoResolution, it.fps) }
                .concatMap { status ->
                    val profile = lrvProfile(status)!!
                    // The AAC config hex is required (`!!`); the SPS and PPS hex are optional, and
                    // stay null when the profile lacks them.
                    val adtsHeaderByteBuffer = Buffers.decodeHex(profile.aacHex!!)
                    val codecPrivate = ADTSHeader.parseCodecPrivate(adtsHeaderByteBuffer)
                    val spsHex = profile.spsHex?.let { Buffers.decodeHex(it) }
                    val ppsHex = profile.ppsHex?.let { Buffers.decodeHex(it) }
                    val spsHeader = spsHex?.let { H264Utils.readSps(spsHex.duplicate(), SimpleAllocator.DEFAULT_ALLOCATOR) }
                    val ppsHeader = ppsHex?.let { H264Utils.readPps(ppsHex.duplicate(), SimpleAllocator.DEFAULT_ALLOCATOR) }
                    // When the profile has no fps, 30000/1001 is used: each video frame lasts 1001
                    // ticks at timescale 30000, about 33.37 ms.
                    val timescale = profile.fps?.num ?: 30000
                    val frameDuration = profile.fps?.den ?: 1001

                    // Counts bytes that were downloaded but not yet taken by the parser thread. It
                    // is raised before `observeOn` and lowered after it.
                    val prebuffered = AtomicLong()

                    // Logs the prebuffer level each second. `ignoreElements` means it feeds no
                    // buffers into the merge, and the cast only fits the merged type.
                    val prebufferTicks: Observable<Long> = Observable.interval(1, TimeUnit.SECONDS)
                            .doOnNext { log.trace("prebuffered {}/{} kB", prebuffered.get() / 1024, 2048) }
                            .ignoreElements()

                    val mediaBuffers: Observable<ByteBuffer> = latestMediaFileUrl
                            .concatMap { mediaUrl -> download(Cherokee.mediaServerBaseUrl.resolve(mediaUrl)!!, allocator) }
                            .doOnNext { buf -> log.trace("downloaded {}", buf.remaining()) }
                            .doOnNext { prebuffered.addAndGet(it.remaining().toLong()) }
                            .observeOn(parserScheduler, PREFETCH_BUFFERS)
                            .doOnNext { prebuffered.addAndGet(-it.remaining().toLong()) }
                            .mergeWith(prebufferTicks.cast(ByteBuffer::class.java))

                    parseGoproData(mediaBuffers, allocator)
                            .map { frame ->
                                if (frame.isVideo) {
                                    frame.timescale = timescale.toLong()
                                    frame.duration = frameDuration.toLong()

                                    // Frames without their own SPS/PPS get the profile's, so every
                                    // video frame carries decoder headers when the profile has
                                    // them.
                                    if (frame.spsBuf == null) {
                                        frame.spsBuf = spsHex
                                        frame.sps = spsHeader
                                    }
                                    if (frame.ppsBuf == null) {
                                        frame.ppsBuf = ppsHex
                                        frame.pps = ppsHeader
                                    }
                                } else if (frame.isAudio) {
                                    if (frame.adtsHeader == null) {
                                        frame.adtsHeader = codecPrivate
                                    }
                                    // The audio timescale is the sample rate, and each frame lasts
                                    // 1024 samples: at 48000 Hz that is about 21.3 ms.
                                    frame.timescale = frame.adtsHeader!!.getSampleRate().toLong()
                                    frame.duration = AAC_FRAME_DURATION.toLong()
                                }
                                frame
                            }
                            .compose(counters())
                            .let {
                                // Presentation times are built from the frame durations set above,
                                // then converted to wall-clock times using `lastStartRecordTime`
                                // and the subclass lag for this status.
                                AVFrameUtil.wctsFromPts(AVFrameUtil.ptsFromDuration(it), lastStartRecordTime, wallClockLag(status))
                            }
                            .onBackpressureBuffer()
                            .let { realtimeAV(it, this::class.java.simpleName) }
                            .takeUntil(sharedStatusUpdates.filter { !it.isRecording }.take(1)
                                    .doOnNext { log.debug("not recording. more frames not needed.") })
                }
                .takeUntil(onDisconnected())
    }

    /**
     * Resets the four shared counters on each subscription, then adds each frame's duration in
     * microseconds and its data size by kind. For example, a video frame of 1001 ticks at 30000
     * adds about 33,367 µs. A frame with timescale 0 adds its bytes but no time.
     */
    protected fun counters(): Observable.Transformer<AVFrame, AVFrame> {
        return Observable.Transformer<AVFrame, AVFrame> { observable ->
            observable
                    .doOnNext { avFrame ->
                        val duration = if (avFrame.timescale > 0) TimeUtil.convertTimescale(avFrame.duration, avFrame.timescale, Codecs.MICROSEC_TIMESCALE) else 0L
                        val dataSize = avFrame.dataSize.toLong()
                        if (avFrame.isAudio) {
                            seenAudioUsec.addAndGet(duration)
                            seenAudioBytes.addAndGet(dataSize)
                        } else if (avFrame.isVideo) {
                            seenVideoUsec.addAndGet(duration)
                            seenVideoBytes.addAndGet(dataSize)
                        }
                    }
                    .doOnSubscribe {
                        seenAudioBytes.set(0)
                        seenAudioUsec.set(0)
                        seenVideoBytes.set(0)
                        seenVideoUsec.set(0)
                    }
        }
    }

    /**
     * Subclasses return the lag that `getFrames` passes to `wctsFromPts` for the given status.
     */
    protected abstract fun wallClockLag(status: GoproStatus): Long

    /**
     * Unchecked cast of the base status stream, so it relies on that stream emitting only
     * GoproStatus objects.
     */
    override fun getSharedStatusUpdates(): Observable<out GoproStatus> =
        _sharedStatusUpdates as Observable<out GoproStatus>

    abstract override val status: Observable<out GoproStatus>

    companion object {
        // Public AAC config hex constants; this class does not reference them.
        const val mono32_hex = "1288"
        const val stereo48_hex = "1190"

        // Buffer count that `observeOn` prefetches between the download and parser threads.
        private const val PREFETCH_BUFFERS = 256

        // AAC frames hold 1024 samples each, which gives the per-frame duration in sample-rate
        // ticks.
        private const val AAC_FRAME_DURATION = 1024

        // One cached pool shared by all camera instances; its daemon threads do not keep the JVM
        // alive.
        val parserScheduler: Scheduler = Schedulers.from(Executors.newCachedThreadPool(DaemonThreadFactory.daemons("FrameParse")))

        internal val log: Logger = LoggerFactory.getLogger(GoproCamera::class.java)

        @Throws(IOException::class)
        fun loadProfile(gson: Gson, model: GoproModel): MutableMap<String, LRVProfile> {
            return when (model) {
                GoproModel.H3_WHITE -> GoproProfileMap.loadProfileMap(gson, "HD3.01.00.80.json")
                GoproModel.H3_SILVER, GoproModel.H3_BLACK -> GoproProfileMap.loadProfileMap(gson, "HD3.03.03.00.json")
                GoproModel.H3_PLUS_SILVER -> GoproProfileMap.loadProfileMap(gson, "HD3.10.03.02.json")
                GoproModel.H3_PLUS_BLACK -> GoproProfileMap.loadProfileMap(gson, "HD3.11.03.03.json")
                GoproModel.HERO, GoproModel.HERO_PLUS -> GoproProfileMap.loadProfileMap(gson, "HD3.22.01.50.json")
                GoproModel.HERO_PLUS_LCD -> GoproProfileMap.loadProfileMap(gson, "HD3.21.02.00.json")
                GoproModel.H4_SESSION -> GoproProfileMap.loadProfileMap(gson, "HX1.01.02.00.json")
                GoproModel.H4_SILVER -> GoproProfileMap.loadProfileMap(gson, "HD4.01.05.00.00.json")
                GoproModel.H4_BLACK -> GoproProfileMap.loadProfileMap(gson, "HD4.02.05.00.00.json")
                GoproModel.H5_BLACK -> GoproProfileMap.loadProfileMap(gson, "HD5.02.02.60.00.json")
                GoproModel.H5_SESSION -> GoproProfileMap.loadProfileMap(gson, "HD5.03.02.51.00.json")
                GoproModel.H6_BLACK -> GoproProfileMap.loadProfileMap(gson, "HD6.01.02.01.00.json")
                GoproModel.HERO_2018 -> GoproProfileMap.loadProfileMap(gson, "H18.01.01.00.00.json")
                else -> {
                    log.warn("unsupported model {} loading default profile for H4_SILVER", model)
                    GoproProfileMap.loadProfileMap(gson, "HD4.01.05.00.00.json")
                }
            }
        }
    }
}

/**
 * Each of these extensions returns false for any camera that is not a GoproCamera, and otherwise
 * asks its model.
 */
internal fun ICamera.can720p() = this is GoproCamera && model.can720p()

internal fun ICamera.willBroadcastOnly(wantBroadcastOnly: Boolean, want720p: Boolean): Boolean =
    this is GoproCamera && model.willBroadcastOnly(wantBroadcastOnly, want720p)

internal fun ICamera.canBroadcastOnly() = this is GoproCamera && model.canBroadcastOnly()
