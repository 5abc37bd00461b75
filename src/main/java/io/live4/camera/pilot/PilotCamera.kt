/*
 * Talks to a camera over HTTP: it polls its status, changes settings through ApiPilot requests,
 * lists its .MOV files from an HTML directory page, and turns the recording in progress into audio
 * and video AVFrames. Setup and status calls wait for the cached video-mode list (availableRes),
 * and the repeating shared status stream is built on the one-shot status poll. getFrames waits for
 * a status that says it is recording, then picks the newest file name not collected by
 * ignoreExistingFiles. It downloads that file progressively, parses it on parserScheduler and
 * passes on only video and audio frames. Frame buffers come from the allocator, and every frame
 * the code drops is released back to it.
 */
package io.live4.camera.pilot

import android.graphics.Bitmap
import com.github.davidmoten.rx.RetryWhen
import com.google.common.annotations.VisibleForTesting
import com.google.common.base.Preconditions
import com.vg.live.video.AVFrame
import com.vg.live.worker.Allocator
import com.vg.util.DaemonThreadFactory
import com.vg.util.RingQueue
import com.vg.util.RxUtil
import com.vg.util.SentryUtil
import com.vg.util.TimeUtil
import io.live4.apiclient.internal.HttpUtils
import io.live4.camera.BaseCamera
import io.live4.camera.FpsRes
import io.live4.camera.ICamera
import io.live4.camera.ICameraFullStatus
import io.live4.camera.ICameraStatus
import io.live4.camera.LRVProfile
import io.live4.camera.VideoResolution
import io.live4.camera.gopro.CameraDownloader
import io.live4.camera.gopro.GoproBitrates
import io.live4.camera.pilot.api.ApiPilot
import io.live4.camera.pilot.api.BinarySetter
import io.live4.camera.pilot.api.CyclicRecord
import io.live4.camera.pilot.api.Exposure
import io.live4.camera.pilot.api.GSensor
import io.live4.camera.pilot.api.General
import io.live4.camera.pilot.api.IntGetter
import io.live4.camera.pilot.api.Language
import io.live4.camera.pilot.api.Mode
import io.live4.camera.pilot.api.PhotoSize
import io.live4.camera.pilot.api.Playback
import io.live4.camera.pilot.api.PoweroffTimeout
import io.live4.camera.pilot.api.StringSetter
import io.live4.camera.pilot.api.VideoSize
import io.live4.network.okString
import io.live4.network.requestXML
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Pattern
import kotlin.Pair
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import org.apache.commons.io.FilenameUtils
import org.slf4j.LoggerFactory
import rx.BackpressureOverflow
import rx.Observable
import rx.schedulers.Schedulers
import rx.observables.SyncOnSubscribe
import rx.functions.Action1
import rx.functions.Func2
import io.live4.transcoder.Codecs

/**
 * The OkHttp builder is built once into cameraHttp, which serves every request here; the allocator
 * supplies the buffers behind downloaded data and parsed frames.
 */
class PilotCamera(cameraHttpBuilder: OkHttpClient.Builder, internal val allocator: Allocator) : BaseCamera() {

    internal val cameraHttp = cameraHttpBuilder.build()
    /**
     * A relative path, resolved against the process working directory; download writes into it
     * only when dumpDownloadedMediaToCache is set.
     */
    private val cacheDir = File("tmp")
    /**
     * Filled only by ignoreExistingFiles and read by getLatestMediaFileUrl, which leaves out every
     * name in it.
     */
    private val ignoredFileUrls = HashSet<String>()

    /**
     * Capacity previewFramesBuffer (30); the callback given to the queue releases a frame's data
     * through the allocator.
     */
    internal var previewFrames = RingQueue<AVFrame>(previewFramesBuffer) { allocator.releaseData(it) }

    /**
     * The client gets the shared single-thread apiScheduler from the companion object.
     */
    private val api = ApiPilot(cameraHttp, apiScheduler)

    /**
     * cache() makes the mode-list request run on the first subscription only; later subscribers
     * (connect, status, getResolutions, setFpsRes) get the same list. A failed request is logged
     * and tried again after 1 s.
     */
    private val availableRes = availableFpsRes()
            .doOnError { err -> log.error("availableRes", err) }
            .retryWhen(RetryWhen.delay(1, TimeUnit.SECONDS).build()).cache()

    init {

        // repeatWhen { x -> x } resubscribes the one-shot poll as soon as it completes, so the
        // camera is polled back to back. An error restarts it after 5 s. distinctUntilChanged
        // passes on only statuses that differ from the last one. replay(1).refCount() keeps one
        // polling loop for all subscribers, gives a late subscriber the latest status, and stops
        // the loop when the last one leaves.
        this._sharedStatusUpdates = status
                .repeatWhen { x -> x }
                .retryWhen(RetryWhen.delay(5, TimeUnit.SECONDS).build())
                .distinctUntilChanged()
                .replay(1).refCount()
                .onTerminateDetach()

        // This is built on a single status poll, not the repeating stream, so each fresh shared
        // subscription reads once: a status answered means the camera is on.
        this.sharedPowerStatus = status
                .map(AlwaysTrueStatus)
                .share()
    }

    /**
     * Each regex match adds capture group 1 in listing order, so the output for href="A.MOV" …
     * href="B.MOV" is [A.MOV, B.MOV], and a page with no match gives an empty list.
     */
    fun getMediaUrlsList(): Observable<List<String>> = listMovs(cameraHttp).map {
        val matcher = pattern.matcher(it)
        val list = ArrayList<String>()
        while (matcher.find()) list.add(matcher.group(1))
        return@map list
    }

    /**
     * Returns the same client instance the camera requests use.
     */
    fun hackCameraHttp() = cameraHttp

    fun getFreePicNum(): Observable<Long> {
        statusLog.debug("get free pictures count")
        return api.reqLong(IntGetter.FREE_PIC_NUMBER)
    }

    /**
     * The Long reading is narrowed with toInt(), so it keeps only the low 32 bits.
     */
    fun getCurrentRecordTime(): Observable<Int> {
        statusLog.debug("get current record time")
        return api.reqLong(IntGetter.CURRENT_RECORD_TIME).map { t -> t.toInt() }
    }

    fun getFreeRecordTime(): Observable<Long> {
        statusLog.debug("get free record time")
        return api.reqLong(IntGetter.MAX_REC_TIME)
    }

    fun getFreeSpace(): Observable<Long> {
        statusLog.debug("get free space")
        return api.reqLong(IntGetter.FREE_SPACE)
    }

    fun getFirmwareVersion(): Observable<String> {
        statusLog.debug("Get Firmware version")
        return api.reqOne(General.GET_HW_VERSION).map { x -> x.value }
    }

    fun getSsidPass(): Observable<Pair<String, String>> {
        statusLog.debug("Get SSID and pass")
        return api.reqWiFiSsidPass()
    }

    /**
     * Each read of this property builds a new cold Observable; nothing is requested until it is
     * subscribed to.
     */
    override val status: Observable<out ICameraStatus>
        get() {
            val recordTime = api.reqOne(IntGetter.CURRENT_RECORD_TIME).retryWhen(retryStatus())

            // While recording, FULL_STATUS's CURRENT_RECORD_TIME entry is read again for its
            // seconds. Each request gets up to 3 attempts, 100 ms apart.
            val listObservable = api.reqOne(General.FULL_STATUS).retryWhen(retryStatus())
                    .concatMap(PilotCameraStatusObservableFunc(recordTime))
                    .toList()

            // concatMapIterable followed by toList flattens and re-collects the entries into one
            // list. withLatestFrom pairs that list with the mode list; if availableRes has not
            // emitted yet when the list arrives, the list is dropped and the stream completes
            // empty.
            return listObservable
                    .concatMapIterable { list -> list }
                    .toList()
                    .doOnNext { statusLog.debug("status: {}", it) }
                    .withLatestFrom(availableRes, PilotCameraStatusCombineFunc)
                    .doOnNext { x -> log.trace("status {}", x) }
        }

    /**
     * Each failed attempt is logged before the retry; after the last one the error reaches the
     * subscriber, which for _sharedStatusUpdates means its 5-second retry.
     */
    private fun retryStatus() = RetryWhen.delay(100, TimeUnit.MILLISECONDS).maxRetries(2)
            .action { e -> log.error("can't get status, retry", e.throwable()) }
            .build()


    /**
     * Emits this camera once the mode list is known and one status has come from the shared
     * stream, so both requests have worked at least once.
     */
    override fun connect(): Observable<ICamera> = availableRes
            .concatMap { sharedStatusUpdates.take(1) }.map { this }

    /**
     * Date and time are formatted from the same Date instance so they match. concatMap sends the
     * time only after the date request succeeds, and an error in the first stops the second.
     */
    override fun setup(): Observable<ICamera> {
        val date = Date()
        return setSystemDate(date)
                .concatMap { setSystemTime(date) }
                .map { this }
    }

    /**
     * Resolves the video-mode-list URI against PilotUrls.cameraUrl, runs the request on
     * apiScheduler and parses the XML reply with ParseAvailableFpsRes.
     */
    private fun availableFpsRes(): Observable<List<Pilot.FpsRes>> = cameraHttp
            .requestXML(HttpUtils.GET(PilotUrls.cameraUrl.resolve(General.GET_VIDEO_MODE_LIST.uri())), log)
            .subscribeOn(apiScheduler)
            .map(ParseAvailableFpsRes)
            .doOnNext { log.debug("Available res: $it") }

    /**
     * Sends RECORD=false, then reports one fresh status poll.
     */
    override fun stopRecord(): Observable<out ICameraStatus> = api.reqOne(BinarySetter.RECORD, false)
            .concatMap { status }

    override fun startRecord(): Observable<out ICameraStatus> {
        val isEnoughFreeSpace = getFreeSpace()
                .concatMap {
                    // The threshold is 200 * 1048576 = 209715200. A reading below it fails with an
                    // error carrying the value, so RECORD=true is never sent.
                    if (it < 200 * 1048576) {
                        Observable.error<Boolean>(Exception("free space is $it"))
                    } else {
                        Observable.just(true)
                    }
                }
        return isEnoughFreeSpace
                .concatMap { api.reqOne(BinarySetter.RECORD, true) }
                .concatMap { status }
    }

    override fun getResolutions(): Observable<List<VideoResolution>> = availableRes
                .map(Resolutions)

    /**
     * SetFpsResResult turns the request into an index into VideoSize.values(); an index outside
     * that array throws, which ends the stream with an error before any request is sent.
     */
    override fun setFpsRes(fpsres: FpsRes): Observable<out ICameraStatus> =
            availableRes.map(SetFpsResResult(fpsres))
                    .concatMap { idx -> setVideoSize(VideoSize.values()[idx]) }
                    .concatMap { status }


    /**
     * Names in ignoredFileUrls are left out, the rest are sorted as strings, and the last one is
     * returned. For A.MOV, B.MOV, C.MOV with A and B ignored, the result is C.MOV. If nothing is
     * left, checkState throws, and retry(1) lists once more before the error reaches the
     * subscriber.
     */
    override fun getLatestMediaFileUrl(): Observable<String> = listMovs(cameraHttp)
                .map { listing ->
                    val matcher = pattern.matcher(listing)
                    val arrayList = ArrayList<String>()
                    while (matcher.find()) {
                        matcher.group(1).let { if (!ignoredFileUrls.contains(it)) arrayList += it }
                    }
                    Preconditions.checkState(!arrayList.isEmpty(), "camera recording but no new url")
                    Collections.sort(arrayList)
                    return@map arrayList[arrayList.lastIndex]
                }
                .doOnError { err -> log.error("get movs list error", err) }
                .retry(1)

    /**
     * Every .MOV name in the current listing is added to ignoredFileUrls, so getLatestMediaFileUrl
     * only picks files that appear after this call.
     */
    fun ignoreExistingFiles(): Observable<Boolean> = getMediaUrlsList()
            .doOnNext { ignoredFileUrls.addAll(it) }
            .map { true }


    /**
     * Fetches the /CARDV/MOVIE page relative to the camera URL on the io scheduler; the body is
     * the raw HTML that pattern is matched against.
     */
    private fun listMovs(http: OkHttpClient): Observable<String> {

        val request = HttpUtils.GET(PilotUrls.cameraUrl.resolve("/CARDV/MOVIE"))

        return http.okString(request, true).subscribeOn(Schedulers.io())
                .doOnSubscribe { log.trace("get {}", request) }
                .doOnNext { log.trace("ok {}", request) }
    }

    /**
     * Each generator call polls previewFrames once and emits the frame only if there is one. A new
     * thread serves each subscription. The buffer holds previewFramesBuffer frames, and on
     * overflow the oldest frame is dropped and its data released through the allocator parameter,
     * not the field.
     */
    override fun getPreviewFrames(allocator: Allocator): Observable<AVFrame> = Observable.create(
            SyncOnSubscribe.createStateless<AVFrame> { observer ->
                val poll = previewFrames.poll()
                if (poll != null) {
                    observer.onNext(poll)
                }
            })
            .subscribeOn(Schedulers.newThread())
            .compose(RxUtil.onBackpressureBuffer(previewFramesBuffer.toLong(), Action1<AVFrame> { allocator.releaseData(it) },
                    BackpressureOverflow.ON_OVERFLOW_DROP_OLDEST))

    /**
     * cache() lets the profile branch and the URL branch share a single subscription to the status
     * stream and the same first recording status. take(1) ends each branch after that value.
     */
    override fun getFrames(allocator: Allocator): Observable<AVFrame> {
        val recording = sharedStatusUpdates
                .filter { it.isRecording }
                .take(1)
                .doOnNext { log.debug("frame stream available") }
                .cache()
                .take(1)

        val _profile = recording
                .doOnNext { log.debug("{}", it) }
                .map(ProfileFromStatus)

        // The newest file name not ignored is resolved to a full HttpUrl.
        val mediaUrl = recording
                .concatMap { latestMediaFileUrl }
                .map(ResolveMediaUrl)

        // zip pairs the single URL with the single profile, so rawFrames is called once per
        // subscription, and flatMap forwards its frames.
        val parsedFrames = Observable.zip(mediaUrl, _profile,
                Func2<HttpUrl, LRVProfile, Observable<AVFrame>> { url, p ->
                    rawFrames(cacheDir, url, p)
                })
                .flatMap { output -> output }

        return parsedFrames.groupBy { f -> f.mediaType }
                .flatMap { group ->
                    when (group.key) {
                        AVFrame.VIDEO_TYPE, AVFrame.AUDIO_TYPE -> group
                        // frames of other media types are not passed on
                        else -> group.doOnNext { f -> allocator.releaseData(f) }.filter { false }
                    }
                }
    }


    /**
     * Durations are converted to microseconds before they are added. For example, duration 3003 at
     * timescale 90000 adds about 33367 µs. Frames that are neither video nor audio add only their
     * bytes, to the video byte counter.
     */
    private fun updateIncomingBitrate(f: AVFrame) {
        if (f.isVideo) {
            seenVideoUsec.addAndGet(TimeUtil.convertTimescale(f.duration, f.timescale, Codecs.MICROSEC_TIMESCALE))
            seenVideoBytes.addAndGet(f.dataSize.toLong())
        } else if (f.isAudio) {
            seenAudioUsec.addAndGet(TimeUtil.convertTimescale(f.duration, f.timescale, Codecs.MICROSEC_TIMESCALE))
            seenAudioBytes.addAndGet(f.dataSize.toLong())
        } else
            seenVideoBytes.addAndGet(f.dataSize.toLong())
    }

    /**
     * LRV frames stream
     * note: it reuses buffers from allocator
     */
    @VisibleForTesting
    internal fun rawFrames(cacheDir: File, mediaFileUrl: HttpUrl, profile: LRVProfile): Observable<AVFrame> {

        // buffers downloaded but not yet handed to the parser
        val prebufStat = AtomicLong()
        // Logs the prebuffer count once a second and emits nothing. Below, takeUntil(d.count())
        // stops it when the download completes, and the cast to ByteBuffer only satisfies
        // mergeWith's type, since no element ever passes ignoreElements.
        val prebufferMonitor = Observable
                .interval(1, TimeUnit.SECONDS)
                .doOnNext {
                    log.debug("parsing prebuffered {} bufs", prebufStat.get())
                }.ignoreElements()

        // The counter goes up before observeOn and down after it, so its value is the number of
        // buffers waiting in observeOn's queue. PREFETCH_BUFFERS sets how many buffers observeOn
        // requests ahead.
        val downloaded = download(cacheDir, mediaFileUrl, allocator)
                .doOnNext { prebufStat.incrementAndGet() }
                .observeOn(parserScheduler, PREFETCH_BUFFERS)
                .doOnNext { prebufStat.decrementAndGet() }

        // share() parses the download once; ParsedFrames makes frames of each type's pieces. The
        // keys are 0 for video, 1 for audio, 2 for subtitle and -1 for any other type.
        val parsedFrames = PilotAutoParser.parseAndReleaseBufs(downloaded.publish { d -> d.mergeWith(prebufferMonitor.takeUntil(d.count()).cast(ByteBuffer::class.java)) }, allocator)
                .share()
                .groupBy(FrameType)
                .flatMap(ParsedFrames(this, profile))
                .groupBy { listOf(AVFrame.VIDEO_TYPE, AVFrame.AUDIO_TYPE, AVFrame.SUBTITLE_TYPE).indexOf(it.mediaType) }
                .flatMap { group ->
                    when (group.key) {
                        // seenIdr belongs to this video group of this subscription. Until the
                        // first I-frame arrives, each video frame is logged as a Sentry
                        // breadcrumb, released to the allocator and dropped; from that frame on,
                        // every video frame passes.
                        0 -> {//video
                            var seenIdr = false
                            group.filter {
                                if (!seenIdr) {
                                    if (it.isIFrame) {
                                        seenIdr = true
                                    } else {
                                        SentryUtil.sentryBread("not an idr frame", mapOf("id" to "avf-not-idr"))
                                        Allocator.release(it) { allocator.releaseData(it) }
                                        return@filter false
                                    }
                                }
                                true
                            }
                        }
                        else -> {
                            group
                        }
                    }
                }
        // Every frame passed downstream is counted by updateIncomingBitrate first.
        return parsedFrames.doOnNext { f -> updateIncomingBitrate(f) }
    }


    /**
     * Gives one frame per audio buffer, in order; an empty input gives an empty output, because
     * skip(1) removes the only value scan would emit.
     */
    internal fun pcmAudioFrames(audioBufs: Observable<ByteBuffer>, profile: LRVProfile): Observable<AVFrame> {

        val initial = AVFrame("A", 0L, 0)

        // Each buffer starts where the previous one ended (PcmAudioFrame), and skip(1) drops the
        // seed.
        return audioBufs.scan(initial, PcmAudioFrame(initial, profile)).skip(1)
    }

    /**
     * The local file is named after the last URL segment, so .../MOVIE/A.MOV maps to tmp/A.MOV. If
     * that file exists, "-" plus the current milliseconds is appended so an old file is never
     * appended to.
     */
    internal fun download(cacheDir: File, url: HttpUrl, allocator: Allocator): Observable<ByteBuffer> {

        val counter = AtomicInteger()
        val fn = File(cacheDir, FilenameUtils.getName(url.toString()))
        val tmpFn: File
        if (fn.exists()) {
            tmpFn = File(cacheDir, FilenameUtils.getName(url.toString()) + "-" + System.currentTimeMillis())
        } else {
            tmpFn = fn
        }

        return CameraDownloader.progressiveDownloadRetry(cameraHttp, url, allocator)
                .doOnNext {
                    counter.incrementAndGet()

                    // duplicate() gives the write its own position, so the buffer passed
                    // downstream keeps its unread bytes. The file is opened in append mode and
                    // closed for each buffer.
                    if (dumpDownloadedMediaToCache) {
                        try {
                            val dup = it.duplicate()
                            val channel = FileOutputStream(tmpFn, true).channel
                            while (dup.remaining() > 0)
                                channel.write(dup)
                            channel.close()
                        } catch (e: IOException) {
                            // The IOException is wrapped, so the retry below sees a different
                            // type and ends the stream instead of resuming the download.
                            throw RuntimeException(e)
                        }

                    }
                }
                // An IOException resubscribes the same downloader after a delay, so it resumes
                // after the bytes it has, with no retry limit. Other errors pass through.
                .retryWhen(RetryWhen.delay(GoproBitrates.LRVRetryTimeout, TimeUnit.MILLISECONDS)
                        .retryIf { err -> err is IOException }
                        .action { log.error("error downloading {}, resuming", url, it.throwable()) }
                        .build())


    }

    /**
     * This setter and the ones below send one request, log the value and map the reply to true; a
     * failed request reaches the subscriber as an error.
     */
    fun setPhotoSize(size: PhotoSize): Observable<Boolean> {
        statusLog.debug("photo size: {}", size.name)
        return api.reqOne(size).map { true }
    }

    fun setCyclicRecord(cr: CyclicRecord): Observable<Boolean> {
        statusLog.debug("photo size: {}", cr.name)
        return api.reqOne(cr).map { true }
    }

    fun setHDR(enable: Boolean): Observable<Boolean> {
        statusLog.debug("hdr: {}", enable)
        return api.reqOne(BinarySetter.HDR, enable).map { true }
    }

    fun setExposure(ev: Exposure): Observable<Boolean> {
        statusLog.debug("exposure : {}", ev.name)
        return api.reqOne(ev).map { true }
    }

    fun setMotionDetection(enable: Boolean): Observable<Boolean> {
        statusLog.debug("motion detection: {}", enable)
        return api.reqOne(BinarySetter.MOTION_DETECTION, enable).map { true }
    }

    fun setRecordAudio(enable: Boolean): Observable<Boolean> {
        statusLog.debug("mic: {}", enable)
        return api.reqOne(BinarySetter.RECORD_AUDIO, enable).map { true }
    }

    fun setDateStamp(enable: Boolean): Observable<Boolean> {
        statusLog.debug("date stamp: {}", enable)
        return api.reqOne(BinarySetter.DATESTAMP, enable).map { true }
    }

    fun setGsensor(gs: GSensor): Observable<Boolean> {
        statusLog.debug("gsensor: {}", gs.name)
        return api.reqOne(gs).map { true }
    }

    fun setAutorecord(enable: Boolean): Observable<Boolean> {
        statusLog.debug("autorecord: {}", enable)
        return api.reqOne(BinarySetter.AUTORECORD, enable).map { true }
    }

    /**
     * The bitrate is sent as its decimal string, for example 2912000 becomes "2912000".
     */
    fun setBitrate(bitrate: Int): Observable<Boolean> {
        statusLog.debug("bitrate: {}", bitrate)
        return api.reqOne(StringSetter.RECORD_BITRATE, bitrate.toString()).map { true }
    }

    fun setMode(mode: Mode): Observable<Boolean> {
        statusLog.debug("mode: {}", mode.name)
        return api.reqOne(mode).map { true }
    }

    fun setPowerOff(po: PoweroffTimeout): Observable<Boolean> {
        statusLog.debug("poweroff: {}", po.name)
        return api.reqOne(po).map { true }
    }

    fun setLang(lang: Language): Observable<Boolean> {
        statusLog.debug("language : {}", lang.name)
        return api.reqOne(lang).map { true }
    }

    fun setTvFormat(enable: Boolean): Observable<Boolean> {
        statusLog.debug("TV format: {}", enable)
        return api.reqOne(BinarySetter.TV_FORMAT, enable).map { true }
    }

    fun formatSdCard(): Observable<Boolean> {
        statusLog.debug("Format SD card!")
        return api.reqOne(BinarySetter.FORMAT_SDCARD, true).map { true }
    }

    fun setResetToDefaults(): Observable<Boolean> {
        statusLog.debug("reset to defaults !")
        return api.reqOne(General.RESET_TO_DEFAULTS).map { true }
    }

    fun saveSettings(): Observable<Boolean> {
        statusLog.debug("save settings")
        return api.reqOne(General.SAVE_SETTINGS).map { true }
    }

    fun setParkingMode(enable: Boolean): Observable<Boolean> {
        statusLog.debug("parking mode: {}", enable)
        return api.reqOne(BinarySetter.PARKING_MODE, enable).map { true }
    }

    fun setSsid(ssid: String): Observable<Boolean> {
        statusLog.debug("SSID: {}", ssid)
        return api.reqOne(StringSetter.SSID, ssid).map { true }
    }

    /**
     * Unlike setSsid, this setter does not log the value it sends.
     */
    fun setPass(pass: String): Observable<Boolean> {
        statusLog.debug("set password")
        return api.reqOne(StringSetter.PASSWORD, pass).map { true }
    }

    fun setSystemDate(date: Date): Observable<Boolean> {
        // SimpleDateFormat uses the JVM default time zone; Locale.US keeps the digits ASCII.
        val str = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)
        statusLog.debug("set date: {}", str)
        return api.reqOne(StringSetter.SYSTEM_DATE, str).map { true }
    }

    fun setSystemTime(date: Date): Observable<Boolean> {
        // A 24-hour clock, so 9:05:07 pm is sent as "21:05:07".
        val str = SimpleDateFormat("HH:mm:ss", Locale.US).format(date)
        statusLog.debug("set time: {}", str)
        return api.reqOne(StringSetter.SYSTEM_TIME, str).map { true }
    }

    override fun getBatteryLevel(): Observable<ICameraFullStatus.Battery> {
            statusLog.debug("battery level")
            // The reading is narrowed to Int before BatteryLevelMapper turns it into a Battery
            // value.
            return api.reqLong(IntGetter.BATTERY_LEVEL).map { x -> x.toInt() }.map(BatteryLevelMapper)
        }

    override fun getSdCardStatus(): Observable<ICameraFullStatus.SDCardStatus> {
            statusLog.debug("SD card status")
            // 0 and 2 map to Missing and 3024 through 3029 map to Error with no further request.
            // Any other value, for example 1, leads to a second request, for free space, which
            // SdCardStatus maps. A null reading throws at x!!.
            return api.reqLong(IntGetter.SDCARD_STATUS).concatMap { x ->
                when (x!!.toInt()) {
                    0, 2 -> Observable.just(ICameraFullStatus.SDCardStatus.Missing)
                    3024, 3025, 3026, 3027, 3028, 3029 -> Observable.just(ICameraFullStatus.SDCardStatus.Error)
                    else -> api.reqLong(IntGetter.FREE_SPACE).map(SdCardStatus)
                }
            }
        }

    /**
     * Returns the camera's reply unchanged rather than mapping it to true.
     */
    fun setVideoSize(vs: VideoSize): Observable<*> {
        statusLog.debug("Set video size: {}", vs.name)
        return api.reqOne(vs)
    }

    fun getMediaFileDuration(fileName: String): Observable<String> =
            api.playbackRequest(Playback.GET_MOVIE_INFO, fileName).map(MediaFileDuration)

    fun reconnectWiFi(): Observable<Boolean> {
        statusLog.debug("Reconnect camera wi-fi")
        // The reconnect request is sent only after the kick-off request succeeds.
        return api.reqOne(General.KICK_OFF_LAST_WIFI_USER).concatMap { api.reqOne(General.RECONNECT_WIFI) }.map { true }
    }

    fun deleteVideoFile(fileName: String): Observable<Boolean> {
        statusLog.debug("Deleting file: {}", fileName)
        // In the Kotlin string "\\" is one backslash, so fileName B.MOV gives
        // &str=A:\CARDV\MOVIE\B.MOV; fileName is inserted as is.
        val params = "&str=A:\\CARDV\\MOVIE\\$fileName"
        return api.playbackRequest(Playback.DELETE_FILE, params).map { true }
    }

    fun getThumbnail(filePath: String): Observable<Bitmap> {
        statusLog.debug("Get thumbnail: {}", filePath)
        return api.bitmapRequest(Playback.GET_THUMBNAIL, filePath)
    }

    /**
     * Same as getThumbnail except for the Playback.GET_PREVIEW request.
     */
    fun getPreview(filePath: String): Observable<Bitmap> {
        statusLog.debug("Get thumbnail: {}", filePath)
        return api.bitmapRequest(Playback.GET_PREVIEW, filePath)
    }

    companion object {

        /**
         * Capacity of previewFrames and of the preview backpressure buffer.
         */
        private val previewFramesBuffer = 30

        /**
         * While false, download writes nothing to cacheDir.
         */
        private val dumpDownloadedMediaToCache = false
        internal val log = LoggerFactory.getLogger(PilotCamera::class.java)
        internal val statusLog = LoggerFactory.getLogger(PilotCamera::class.java.name + ".status")
        // single-threaded execution context shared by all camera api clients
        private val apiScheduler = Schedulers.from(Executors.newSingleThreadExecutor(DaemonThreadFactory.daemons("roviapi")))
        /**
         * The cached pool has no thread limit; each observeOn on it uses a worker thread, and
         * daemon threads do not keep the JVM alive.
         */
        private val parserScheduler = Schedulers.from(Executors.newCachedThreadPool(DaemonThreadFactory.daemons("FrameParse")))

        /**
         * Group 1 captures the href value of each link ending in MOV; getMediaUrlsList and
         * getLatestMediaFileUrl both read it.
         */
        internal val pattern = Pattern.compile("href=\"(.*.MOV)\"")
        private val sdcardWriteChunkBytes: Long = 512 * 1024L
        private val expectedBitrate = 2912000L
        /**
         * The request size and queue capacity for observeOn in rawFrames, counted in downloaded
         * buffers.
         */
        private val PREFETCH_BUFFERS = 256
        private val RetryTimeout = 24 * 60L
    }
}
