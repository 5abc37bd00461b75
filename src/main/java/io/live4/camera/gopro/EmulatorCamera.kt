/*
 * Emulates a GoPro camera entirely in memory, keeping its status in one AtomicReference that is
 * replaced through copy-and-compare-and-set and polled every half second for shared status
 * updates. Mode, protune and fps/resolution changes are ignored while recording. Starting a
 * recording runs a one-second ticker that increments the seconds counter until stopRecord cancels
 * it. Frames come from two bundled MP4 clips, demuxed once and cached, then replayed endlessly
 * with rewritten timestamps at real-time pace. The last height passed to setStreamResolution picks
 * the clip: 720 selects the 720 clip, and any other height selects the default one.
 */
package io.live4.camera.gopro

import com.vg.live.video.AVFrame
import com.vg.live.video.AVFrameUtil
import com.vg.live.video.MP4MuxerUtils
import com.vg.live.worker.Allocator
import com.vg.live.worker.SimpleAllocator
import io.live4.logSubscribe
import io.live4.camera.FPS
import io.live4.camera.FpsRes
import io.live4.camera.ICamera
import io.live4.camera.ICameraFullStatus
import io.live4.camera.ICameraStatus
import io.live4.camera.VideoResolution
import io.live4.camera.VideoStandard
import io.live4.transcoder.Codecs
import io.live4.transcoder.realtimeAV
import java.io.FileNotFoundException
import java.io.Serializable
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import okhttp3.OkHttpClient
import org.apache.commons.io.IOUtils
import org.jcodec.common.io.ByteBufferSeekableByteChannel
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rx.Observable
import rx.Single
import rx.Subscription
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject
import rx.subscriptions.Subscriptions

class EmulatorCamera : GoproCamera(OkHttpClient.Builder()) {
    companion object {
        private val log: Logger = LoggerFactory.getLogger(EmulatorCamera::class.java)

        /**
         * Reads the resource on the io scheduler and demuxes it into frames. A missing resource
         * surfaces as a FileNotFoundException error. The result is cached, so the file is read and
         * demuxed only once per clip.
         */
        private fun cachedFrames(name: String): Observable<AVFrame> {
            val ob = Observable.fromCallable<ByteArray> {
                EmulatorCamera::class.java.getResource(name)?.let {
                    IOUtils.toByteArray(it)
                } ?: throw FileNotFoundException("use `cp app/src/test/resources/io/live4/camera/gopro/$name app/src/main/resources/io/live4/camera/gopro`")
            }.subscribeOn(Schedulers.io())
                    .concatMap { bs ->
                        MP4MuxerUtils.frames(MP4Demuxer.createRawMP4Demuxer(ByteBufferSeekableByteChannel.readFromByteBuffer(ByteBuffer.wrap(bs))),
                                SimpleAllocator.DEFAULT_ALLOCATOR)
                    }
                    // publish until both branches below subscribe, so neither misses the clip's first frames
                    .filter(SimpleAllocator.releaseUnknown(SimpleAllocator.DEFAULT_ALLOCATOR)).publish().autoConnect(2)

            // Each branch buffers, so the shared upstream can keep emitting while the interleaver
            // waits for the other kind of frame.
            val audios = ob.filter { it.isAudio() }.onBackpressureBuffer()
            val videos = ob.filter { it.isVideo() }.onBackpressureBuffer()

            // cache() holds every frame of the clip in memory after the first subscription. Later
            // subscribers, including each repeat() pass in endlessFrames, receive the same frame
            // objects.
            return audios.compose(AVFrameUtil.interleaveAudioVideo(videos)).cache()
        }
    }

    /**
     * The properties are var so atomicStatusUpdate can mutate a fresh copy() before swapping it
     * in. Changing the instance returned by _status.get() directly would bypass the
     * compare-and-set.
     */
    data class Status(override var isProtuneEnabled: Boolean = false,
                      override var isStabilizationEnabled: Boolean = false,
                      override var videos: Int = 0,
                      override var isRecording: Boolean = false,
                      override var seconds: Int = 0,
                      override var secondsRemaining: Int = 4200,
                      override var videoResolution: VideoResolution = VideoResolution.VideoResolution1080,
                      override var videoStandard: VideoStandard = VideoStandard.NTSC,
                      override var fps: FPS = FPS.FPS30,
                      override var goproMode: GoproMode = GoproMode.Video,
                      override var mode: Int = GoproMode.Video.ordinal,
                      override var subMode: Int = 0,
                      override var subModeName: String = "Emulated Submode") : GoproStatus, Serializable {

        /**
         * This property is declared in the class body, not the primary constructor, so copy() does
         * not carry it, and every copied status starts with true.
         */
        var livePreview = true

        override fun hasLivePreview(): Boolean {
            return livePreview;
        }
    }


    /**
     * Holds the running recording ticker. It starts empty, so unsubscribing before any recording
     * does nothing.
     */
    var emulateRecord: Subscription = Subscriptions.empty()

    /**
     * Holds the single current status. Writers replace the reference rather than editing the
     * object in place.
     */
    internal var _status = AtomicReference<Status>(Status())
    var battery = ICameraFullStatus.Battery.Charging
    private val sdcard = ICameraFullStatus.SDCardStatus.OK

    init {
        model = GoproModel.H7_BLACK
        // poll the emulated status every 500 ms and share it between subscribers
        _sharedStatusUpdates = Observable.interval(500, TimeUnit.MILLISECONDS).concatMap { status }.share()
    }

    /**
     * Starts at 480, so frames come from the default clip until 720 is set. As a BehaviorSubject,
     * it gives each new subscriber the latest height.
     */
    private val streamResolution = BehaviorSubject.create<Int>(480)

    override fun version(): Observable<String> {
        return Observable.just("H18.02.01.21.00")
    }

    /**
     * While recording, emits the current status unchanged. Otherwise it sets mode, goproMode and
     * subMode in one swap, on a new thread per subscription.
     */
    override fun setMode(mode: GoproMode, subMode: Int): Observable<ICameraStatus> {
        return Observable.fromCallable<ICameraStatus> {
            if (_status.get().isRecording)
                _status.get()
            else {
                atomicStatusUpdate { status ->
                    status.mode = mode.ordinal
                    status.goproMode = mode
                    status.subMode = subMode

                }
            }
        }.subscribeOn(rx.schedulers.Schedulers.newThread())
    }

    override fun disableProtune(): Observable<Boolean> {
        return Observable.fromCallable<Boolean> {
            if (_status.get().isRecording)
                false
            else {
                atomicStatusUpdate { status ->
                    status.isProtuneEnabled = false
                }.isProtuneEnabled
            }
        }.subscribeOn(rx.schedulers.Schedulers.newThread())
    }

    override fun nearestSupportedStreamingResolution(status: ICameraStatus): FpsRes {
        return FpsRes(FPS.FPS30, VideoResolution.VideoResolution1080, VideoStandard.NTSC)
    }

    /**
     * Reads the reference each time it is subscribed, so every 500 ms poll sees the latest
     * snapshot.
     */
    override protected val status: Observable<out GoproStatus> get() {
        return Observable.fromCallable<GoproStatus> { _status.get() }
    }

    override fun getBatteryLevel(): Observable<ICameraFullStatus.Battery> {
        return Observable.fromCallable { battery }
    }

    override fun getSdCardStatus(): Observable<ICameraFullStatus.SDCardStatus> {
        return Observable.just(sdcard)
    }

    override fun connect(): Observable<EmulatorCamera> {
        return Observable.just(this)
    }

    override fun setup(): Observable<ICamera> {
        return Observable.just(this);
    }

    // applies the updater to a copy of the current status and retries until the swap succeeds
    fun atomicStatusUpdate(updater: (Status) -> Unit): Status {
        var current = _status.get()

        var newStatus = current.copy();
        updater(newStatus);

        // compareAndSet compares references, so any swap by another writer makes it fail even if
        // the contents match. The updater is then rerun on a new copy, so it may run more than
        // once.
        while (!_status.compareAndSet(current, newStatus)) {
            current = _status.get()
            newStatus = current.copy();
            updater(newStatus)
        }
        // Reads the reference again, so a later writer's change may already be included in the
        // returned status.
        return _status.get()
    }


    override fun stopRecord(): Observable<out ICameraStatus> {
        return Observable.fromCallable {
            // Cancels the ticker before clearing the flag, so no further tick bumps seconds after
            // the stop.
            emulateRecord.unsubscribe()
            atomicStatusUpdate { status -> status.isRecording = false }
        }.subscribeOn(rx.schedulers.Schedulers.newThread())
    }

    override fun startRecord(): Observable<out ICameraStatus> {
        return Observable.fromCallable<Status> {
            atomicStatusUpdate { status -> status.isRecording = true; }

            // Cancels any earlier ticker so repeated startRecord calls never run two at once.
            // seconds is not reset: after 3 ticks, a stop and a restart, counting resumes from 3.
            emulateRecord.unsubscribe()

            emulateRecord = Observable.interval(1, TimeUnit.SECONDS)
                    .map { atomicStatusUpdate { status -> status.seconds++ } }
                    .subscribe()

            _status.get()
        }.subscribeOn(rx.schedulers.Schedulers.newThread())
    }

    override fun powerStatus(): Observable<Boolean> {
        // Emits true on every status poll, about twice per second.
        return sharedStatusUpdates.map { true }
    }

    /**
     * Lists every resolution except Undefined.
     */
    override fun getResolutions(): Observable<List<VideoResolution>> {
        return Observable.from(VideoResolution.values())
                .filter { video -> video != VideoResolution.Undefined }
                .toList()
    }

    /**
     * Unlike the other setters, this has no subscribeOn, so it runs on the subscriber's thread.
     */
    override fun setFpsRes(fpsres: FpsRes): Observable<out ICameraStatus> {
        return Observable.fromCallable<Status> {
            if (_status.get().isRecording)
                _status.get()
            else atomicStatusUpdate { status ->
                status.fps = fpsres.fps
                status.videoResolution = fpsres.res
                status.videoStandard = fpsres.standard
            }
        }
    }

    override fun setPower(on: Boolean): Observable<Boolean> {
        return Observable.just(true)
    }

    /**
     * The height is published only when the Single is subscribed.
     */
    override fun setStreamResolution(height: Int): Single<Boolean> {
        return Single.just(true).doOnSuccess {
            streamResolution.onNext(height)
            log.debug("setStreamResolution $height ok")
        }
    }

    override fun disconnect() {}

    override fun getLatestMediaFileUrl(): Observable<String> {
        return Observable.empty()
    }

    /**
     * switchMap drops the previous endless stream whenever the height changes. Non-video frames
     * are released and filtered out, and the subscription starts after a 5 second delay.
     */
    override fun getPreviewFrames(alloc: Allocator): Observable<AVFrame> {
        return streamResolution.switchMap {
            log.debug("streamResolution switch to $it")
            when (it) {
                720 -> endlessFrames(alloc, cachedFrames720)
                else -> endlessFrames(alloc, cachedFrames)
            }
        }.filter(SimpleAllocator.releaseNonVideo(alloc)).logSubscribe("getPreviewFrames", log).delaySubscription(5, TimeUnit.SECONDS)
    }


    private val cachedFrames = EmulatorCamera.cachedFrames("GOPR9152.LRV")
    private val cachedFrames720 = EmulatorCamera.cachedFrames("preview720.mp4")

    // repeats the cached frames forever with continuous timestamps, paced in real time
    private fun endlessFrames(alloc: Allocator, observable: Observable<AVFrame>): Observable<AVFrame> {
        // defer gives each subscriber its own timestamp counters starting at zero.
        return Observable.defer {
            var apts = 0L
            var vpts = 0L
            observable.repeat().map { _f ->
                val f = Codecs.cloneFrame(_f, alloc)
                if (f.isVideo()) {
                    // Video advances 3003 ticks at 90000 per second, about 29.97 fps. The third
                    // video frame gets pts 6006.
                    f.pts = vpts;
                    f.timescale = 90000;
                    f.duration = 3003;
                    vpts += f.duration
                } else if (f.isAudio()) {
                    // Audio advances 1024 samples at 48000 per second, about 21.3 ms per frame.
                    // The second audio frame gets pts 1024.
                    f.pts = apts;
                    f.timescale = 48000;
                    f.duration = 1024;
                    apts += f.duration
                }
                f
            }.compose { realtimeAV(it, "emulated") };
        }
    }

    /**
     * Same clip selection as preview frames, but with no start delay. Frames pass through
     * counters(), and frames of unknown type are released.
     */
    override fun getFrames(allocator: Allocator): Observable<AVFrame> {
        return streamResolution.switchMap {
            log.debug("streamResolution switch to $it")
            when (it) {
                720 -> endlessFrames(allocator, cachedFrames720)
                else -> endlessFrames(allocator, cachedFrames)
            }
        }.compose(counters()).filter(SimpleAllocator.releaseUnknown(allocator))
    }

    /**
     * Reports zero lag, since emulated timestamps are generated locally.
     */
    override fun wallClockLag(status: GoproStatus): Long {
        return 0L
    }

}
