/*
 * Drives newer camera models on top of H4Camera, adding per-model timing fixes and tables of
 * allowed frame rate and resolution pairs. connect, startRecord and getFrames each chain HTTP
 * requests and status streams in a fixed order, and each step starts only after the previous one
 * emits. The inherited model field picks the path taken by hackfps, setFpsRes, wallClockLag and
 * both nearest-resolution lookups. The top-level tables feed those lookups, and the AVFrame
 * extensions rewrite preview timestamps for the modes that hackfps selects.
 */
package io.live4.camera.gopro

import com.vg.live.video.AVFrame
import com.vg.live.video.AVFrameUtil
import com.vg.live.worker.Allocator
import com.vg.live.worker.SimpleAllocator
import io.live4.apiclient.internal.HttpUtils.GET
import io.live4.camera.FPS
import io.live4.camera.FpsRes
import io.live4.camera.ICamera
import io.live4.camera.ICameraStatus
import io.live4.camera.UnsupportedCameraException
import java.net.DatagramSocket
import org.apache.commons.text.StringEscapeUtils
import okhttp3.OkHttpClient
import rx.Observable
import rx.Observable.Transformer
import rx.Single
import rx.functions.Action1
import com.google.common.annotations.VisibleForTesting
import com.google.common.base.Preconditions.checkState
import com.vg.util.TimeUtil
import io.live4.camera.VideoResolution
import io.live4.camera.VideoResolution.VideoResolution1080
import io.live4.camera.VideoResolution.VideoResolution1440
import io.live4.camera.VideoResolution.VideoResolution27K
import io.live4.camera.VideoResolution.VideoResolution27K4x3
import io.live4.camera.VideoResolution.VideoResolution4K
import io.live4.camera.VideoResolution.VideoResolution4K4x3
import io.live4.camera.VideoResolution.VideoResolution720
import io.live4.camera.VideoResolution.VideoResolution960
import io.live4.camera.VideoStandard
import io.live4.camera.VideoStandard.NTSC
import io.live4.camera.VideoStandard.PAL
import io.live4.camera.gopro.GoproModel.H5_BLACK
import io.live4.camera.gopro.GoproModel.H5_SESSION
import io.live4.camera.gopro.GoproModel.H6_BLACK
import io.live4.camera.gopro.GoproModel.H7_BLACK
import io.live4.camera.gopro.GoproModel.H7_SILVER
import io.live4.camera.gopro.GoproModel.H7_WHITE
import io.live4.camera.gopro.GoproModel.HERO_2018
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The constructor defaults are passed straight to H4Camera, and wake later receives bindSocket and
 * macAddr.
 */
class H6Camera @kotlin.jvm.JvmOverloads constructor(
	cameraHttpBuilder: OkHttpClient.Builder = OkHttpClient.Builder(),
	bindSocket: Action1<DatagramSocket> = Action1 {},
	macAddr: String = "01:02:03:04:05:06") : H4Camera(cameraHttpBuilder, bindSocket, macAddr) {

	// Wakes the camera, fetches the gpControl description, and waits for the first shared status
	// update before emitting this camera. An error at any step ends the chain before the later
	// steps run.
	override fun connect(): Observable<out ICamera> {
		return wake(bindSocket, macAddr)
			.concatMap {getGpControl}
			.concatMap {sharedStatusUpdates.take(1)}
			.map {this}
	}

	// The time is set from System.currentTimeMillis before StartRecord is sent. If the time
	// request fails, StartRecord is never issued. The escaped response is logged, and the chain
	// ends by switching to the status stream.
	override fun startRecord(): Observable<GoproStatus> {
		val request = GET(Hero4Urls.setTime(System.currentTimeMillis()))
		return r(request)
			.concatMap {
				val request = GET(Hero4Urls.StartRecord)
				r(request)
			}.doOnNext {
				log.debug("startRecord {}", StringEscapeUtils.escapeJava(it))
			}.concatMap {status}
	}

	// Preview frames pass releaseUnknown both before and after the timing transforms. Zipping
	// restartPreview with status waits for both, and the status is passed to wallClockLag. A new
	// HackPtsJump is created for each zipped pair, so its state does not carry over. takeUntil
	// ends the stream on disconnect.
	override fun getFrames(allocator: Allocator): Observable<AVFrame> {
		val grabbed = previewFrames(allocator)
			.filter(SimpleAllocator.releaseUnknown(allocator))
		return restartPreview()
			.zipWith(status) {_, s -> s}
			.concatMap {s ->
				val jumpReset = HackPtsJump()
				grabbed.compose(hackfps())
					.map {jumpReset.nextFrame(it)}
					.compose(Transformer<AVFrame, AVFrame> {frames ->
						AVFrameUtil.wctsFromPts(frames, 0, wallClockLag(s))
					})
					.compose(counters())
					.filter(SimpleAllocator.releaseUnknown(allocator))
			}.takeUntil(onDisconnected())
	}

	// Uses the cached model when it is set. Otherwise it asks for the version and maps it, and the
	// result is not stored here.
	private fun model(): Observable<GoproModel> {
		return if (model != null) Observable.just<GoproModel>(model!!) else version().map {GoproModel.fromVersion(it)}
	}

	// Emits one FpsRes for every shared status update.
	private fun fpsres(): Observable<FpsRes> {
		return sharedStatusUpdates.map {FpsRes.fpsResFromStatus(it)}
	}

	// Matches only H7_SILVER or H7_WHITE running NTSC at 60 fps and 1440. H7_BLACK and every other
	// mode return false.
	fun isHero7(m: GoproModel, fr: FpsRes): Boolean {
		return (m == GoproModel.H7_SILVER || m == GoproModel.H7_WHITE)
			&& fr == ntsc(FPS.FPS60, _1440)
	}

	// Matches H5_BLACK or H5_SESSION at 24 or 48 fps, whatever the resolution or standard.
	fun isHero5(m: GoproModel, fr: FpsRes): Boolean {
		return (m == GoproModel.H5_BLACK || m == GoproModel.H5_SESSION)
			&& (fr.fps == FPS.FPS24 || fr.fps == FPS.FPS48)
	}

	// The first model is paired with the first FpsRes. When the model is cached, model() emits
	// once, so the choice is made a single time and does not follow later status changes. isHero5
	// is tested before isHero7.
	protected fun hackfps(): Transformer<AVFrame, AVFrame> {
		return Transformer {frames ->
			Observable.zip(model(), fpsres()) {m, fr -> Pair(m, fr)}.concatMap {
				val (model, res) = it
				when {
					isHero5(model, res) -> {
						frames.map {it.force30to24()}
					}
					isHero7(model, res) -> {
						frames.map {it.force90to60()}
					}
					else -> {
						//hack not needed
						frames
					}
				}
			}
		}
	}

	// A null or unlisted model throws before any lookup, so the empty-set fallback is never
	// reached. An exact match returns the camera's current mode, and anything else goes to
	// SupportedResolution.nearest.
	override fun nearestSupportedStreamingResolution(status: ICameraStatus): FpsRes? {
		if (!supportedFpsRes.containsKey(model))
			throw UnsupportedCameraException("unsupported camera $model")

		val res = FpsRes.fpsResFromStatus(status)
		val supported = supportedFpsRes[model] ?: setOf()
		return if (supported.contains(res)) res else SupportedResolution.nearest(res, supported)
	}

	// Same lookup as for streaming, but against broadcastOnlyFpsRes. That table leaves out the
	// modes that hackfps retimes.
	override fun nearestSupportedBroadcastResolution(status: ICameraStatus): FpsRes? {
		if (!broadcastOnlyFpsRes.containsKey(model))
			throw UnsupportedCameraException("unsupported camera $model")

		val res = FpsRes.fpsResFromStatus(status)
		val supported = broadcastOnlyFpsRes[model] ?: setOf()
		return if (supported.contains(res)) res else SupportedResolution.nearest(res, supported)
	}

	// For H7_BLACK only, the aspect ratio URL is built from the ordinal of the target resolution's
	// aspect ratio. It is requested before the inherited setFpsRes runs.
	override fun setFpsRes(fr: FpsRes): Observable<out ICameraStatus> {
		return if (model == GoproModel.H7_BLACK) {
			getGpControl
				.concatMap {js ->
					val url = js.aspectRatioUrl(fr.res.aspectRatio().ordinal)
					val getreq = GET(url)
					r(getreq)
				}.concatMap {super.setFpsRes(fr)}
		} else {
			super.setFpsRes(fr)
		}
	}

	// The value becomes the lag argument of wctsFromPts in getFrames. It is 1400 only for H7_BLACK
	// with stabilization on, and 400 otherwise.
	override fun wallClockLag(status: GoproStatus): Long {
		return if (model == GoproModel.H7_BLACK && status.isStabilizationEnabled) {
			1400
		} else {
			400
		}
	}

	/**
	 * Sets the stream window size to the option named by [height], with a stream bitrate chosen from it.
	 * @param height display name of the stream window size option
	 * @return was setting successful
	 */
	override fun setStreamResolution(height: Int): Single<Boolean> {
		return getGpControl
			.concatMap {js ->
				val swss = js.streamWindowSizeSetting
				// false is returned when the gpControl has no stream window size setting, or no
				// option whose display name equals the height as text.
				if (swss != null) {
					val res = swss.getOptionByDisplayName(height.toString())
					if (res != null) {
						// A height of 720 gets 4000000. Any other height, such as 1080, gets
						// 2000000.
						val bitrate = if (height == 720) {
							4000000
						} else {
							2000000
						}
						// concat runs the three requests one after another: the bitrate, then one
						// status, then the window size. last waits for all of them, so true means
						// every step completed, and an error propagates instead of yielding false.
						Observable.concat(
							r(GET(js.streamBitRateUrl(bitrate))),
							oneStatus(),
							r(GET(js.streamWindowSizeUrl(res.value)))
						).last().map {true}
					} else {
						Observable.just(false)
					}
				} else {
					Observable.just(false)
				}
			}.doOnNext {log.debug("setStreamResolution $height $it")}
			.toSingle()
	}

}

/**
 * A top-level logger shared by the H6Camera methods in this file.
 */
internal val log: Logger = LoggerFactory.getLogger(H6Camera::class.java)

/**
 * Short aliases used by the per-model tables below, which list each model's frame rate, resolution
 * and standard as FpsRes values.
 */
private val _4K = VideoResolution.VideoResolution4K
private val _27K = VideoResolution.VideoResolution27K
private val _27K4x3 = VideoResolution.VideoResolution27K4x3
internal val _1440 = VideoResolution.VideoResolution1440
private val _1080 = VideoResolution.VideoResolution1080
private val _720 = VideoResolution.VideoResolution720
private val _960 = VideoResolution.VideoResolution960
private val _WVGA = VideoResolution.VideoResolutionWVGA

// format: off
private val H5S: Set<FpsRes> = setOf(
    ntsc(FPS.FPS30,  _4K),
    ntsc(FPS.FPS24,  _4K),    ntsc(FPS.FPS48, _27K),
    ntsc(FPS.FPS30, _27K),    ntsc(FPS.FPS24, _27K),
    ntsc(FPS.FPS30, _27K4x3), ntsc(FPS.FPS60,  _1440),
    ntsc(FPS.FPS48,  _1440),  ntsc(FPS.FPS30,  _1440),
    ntsc(FPS.FPS24,  _1440),  ntsc(FPS.FPS90,  _1080),
    ntsc(FPS.FPS60,  _1080),  ntsc(FPS.FPS48,  _1080),
    ntsc(FPS.FPS30,  _1080),  ntsc(FPS.FPS24,  _1080),
    ntsc(FPS.FPS100, _960),   ntsc(FPS.FPS60,  _960),
    ntsc(FPS.FPS30,  _960),   ntsc(FPS.FPS120, _720),
    ntsc(FPS.FPS60,  _720),   ntsc(FPS.FPS30,  _720),

    pal(FPS.FPS25, _4K),
    pal(FPS.FPS25, _27K),     pal(FPS.FPS25, _27K4x3),
    pal(FPS.FPS50, _1440),    pal(FPS.FPS25, _1440),
    pal(FPS.FPS50, _1080),    pal(FPS.FPS25, _1080),
    pal(FPS.FPS50, _960),     pal(FPS.FPS25, _960),
    pal(FPS.FPS50, _720),     pal(FPS.FPS25, _720),
)

// format: on
private val H5: Set<FpsRes> = setOf(
    ntsc(FPS.FPS30,  _4K),
    ntsc(FPS.FPS24,  _4K),    ntsc(FPS.FPS60, _27K),
    ntsc(FPS.FPS48, _27K),    ntsc(FPS.FPS30, _27K),
    ntsc(FPS.FPS24, _27K),    ntsc(FPS.FPS30, _27K4x3),
    ntsc(FPS.FPS80,  _1440),  ntsc(FPS.FPS60, _1440),
    ntsc(FPS.FPS48,  _1440),  ntsc(FPS.FPS30, _1440),
    ntsc(FPS.FPS24,  _1440),  ntsc(FPS.FPS120,_1080),
    ntsc(FPS.FPS90,  _1080),  ntsc(FPS.FPS80, _1080),
    ntsc(FPS.FPS60,  _1080),  ntsc(FPS.FPS48, _1080),
    ntsc(FPS.FPS30,  _1080),  ntsc(FPS.FPS24, _1080),
    ntsc(FPS.FPS120, _960),   ntsc(FPS.FPS60, _960),
    ntsc(FPS.FPS240, _720),   ntsc(FPS.FPS120,_720),
    ntsc(FPS.FPS100, _720),   ntsc(FPS.FPS60, _720),
    ntsc(FPS.FPS30,  _720),   ntsc(FPS.FPS240,_WVGA),

    pal(FPS.FPS25, _4K),
    pal(FPS.FPS50, _27K),     pal(FPS.FPS25, _27K), pal(FPS.FPS25, _27K4x3),
    pal(FPS.FPS50, _1440),    pal(FPS.FPS25, _1440),
    pal(FPS.FPS50, _1080),    pal(FPS.FPS25, _1080),
    pal(FPS.FPS50, _960),
    pal(FPS.FPS50, _720),     pal(FPS.FPS25, _720),
)

// format: on
private val H6: Set<FpsRes> = setOf(
    ntsc(FPS.FPS30,  _4K),
    ntsc(FPS.FPS24,  _4K),   ntsc(FPS.FPS30,_27K), ntsc(FPS.FPS24,_27K),
    ntsc(FPS.FPS30,_27K4x3), ntsc(FPS.FPS24,_27K4x3),
    ntsc(FPS.FPS60, _1440),  ntsc(FPS.FPS30, _1440),  ntsc(FPS.FPS24, _1440),
    ntsc(FPS.FPS120,_1080),  ntsc(FPS.FPS60, _1080), ntsc(FPS.FPS30,_1080), ntsc(FPS.FPS24,_1080),
    ntsc(FPS.FPS60,  _720),

    pal(FPS.FPS25, _4K),
    pal(FPS.FPS50, _27K),    pal(FPS.FPS25,_27K), pal(FPS.FPS25, _27K4x3),
    pal(FPS.FPS50, _1440),   pal(FPS.FPS25, _1440),
    pal(FPS.FPS100,_1080),   pal(FPS.FPS50,_1080), pal(FPS.FPS25,_1080),
    pal(FPS.FPS50,_720),
)

// format: on
private val H18: Set<FpsRes> = setOf(
    pal(FPS.FPS50,_1080), pal(FPS.FPS25,_1080),
    pal(FPS.FPS25,_1440), pal(FPS.FPS50,_1440),

    ntsc(FPS.FPS30,_1080), ntsc(FPS.FPS60,_1080),
    ntsc(FPS.FPS60,_1440), ntsc(FPS.FPS30,_1440)
)

// format: on
private val H7B: Set<FpsRes>     = setOf(
    fr(FPS.FPS24,VideoResolution4K4x3,PAL),
    fr(FPS.FPS50,VideoResolution27K,PAL), fr(FPS.FPS25,VideoResolution27K,PAL),
    fr(FPS.FPS24,VideoResolution27K,PAL), fr(FPS.FPS25,VideoResolution27K4x3,PAL),
    fr(FPS.FPS24,VideoResolution27K4x3,PAL),  fr(FPS.FPS50,VideoResolution1440,PAL),
    fr(FPS.FPS25,VideoResolution1440,PAL),    fr(FPS.FPS24,VideoResolution1440,PAL),

    fr(FPS.FPS30,VideoResolution4K,NTSC), fr(FPS.FPS24,VideoResolution4K,NTSC),
    fr(FPS.FPS30,VideoResolution4K4x3,NTSC), fr(FPS.FPS24,VideoResolution4K4x3,NTSC),
    fr(FPS.FPS60,VideoResolution27K,NTSC), fr(FPS.FPS30,VideoResolution27K,NTSC), fr(FPS.FPS24,VideoResolution27K,NTSC),
    fr(FPS.FPS30,VideoResolution27K4x3,NTSC), fr(FPS.FPS24,VideoResolution27K4x3,NTSC),
    fr(FPS.FPS60,VideoResolution1440,NTSC), fr(FPS.FPS30,VideoResolution1440,NTSC), fr(FPS.FPS24,VideoResolution1440,NTSC),
    fr(FPS.FPS60,VideoResolution1080,NTSC), fr(FPS.FPS30,VideoResolution1080,NTSC),fr(FPS.FPS24,VideoResolution1080,NTSC),
    fr(FPS.FPS120,VideoResolution960,NTSC),
    fr(FPS.FPS60,VideoResolution720,NTSC),

    fr(FPS.FPS25,VideoResolution4K,PAL), fr(FPS.FPS24,VideoResolution4K,PAL), fr(FPS.FPS25,VideoResolution4K4x3,PAL),
    fr(FPS.FPS50,VideoResolution1080,PAL), fr(FPS.FPS25,VideoResolution1080,PAL), fr(FPS.FPS24,VideoResolution1080,PAL),
    fr(FPS.FPS100,VideoResolution960,PAL),
    fr(FPS.FPS50,VideoResolution720,PAL),
)

/**
 * Holds only 1440 entries, at 25, 30, 50 and 60 fps, under both standards.
 */
private val H7W: Set<FpsRes> = setOf(
    ntsc(FPS.FPS50, _1440), ntsc(FPS.FPS60, _1440), ntsc(FPS.FPS30, _1440), ntsc(FPS.FPS25, _1440),
    pal(FPS.FPS60, _1440),  pal(FPS.FPS50, _1440),  pal(FPS.FPS30, _1440),  pal(FPS.FPS25, _1440),
)

/**
 * Covers 4K, 1440 and 1080 under both standards, with no rates above 60.
 */
private val H7S: Set<FpsRes> = setOf(
    ntsc(FPS.FPS30, _4K),
    ntsc(FPS.FPS60, _1080), ntsc(FPS.FPS30, _1080),
    ntsc(FPS.FPS60, _1440), ntsc(FPS.FPS30, _1440),

    pal(FPS.FPS25, _4K),
    pal(FPS.FPS50, _1440),  pal(FPS.FPS25, _1440),
    pal(FPS.FPS50, _1080),  pal(FPS.FPS25, _1080),
)

/**
 * Equals supportedFpsRes minus the modes that hackfps retimes. That means 24 and 48 fps are
 * dropped for the H5 models, and NTSC 60 fps at 1440 is dropped for H7_WHITE and H7_SILVER. For
 * example, ntsc(FPS48, _1440) is supported on H5_BLACK but not broadcast, so a broadcast lookup
 * falls back to the nearest mode.
 */
val broadcastOnlyFpsRes: Map<GoproModel, Set<FpsRes>> = mapOf(
    H5_SESSION to H5S.filterNot { it.fps == FPS.FPS24 || it.fps == FPS.FPS48 }.toSet(),
    H5_BLACK   to H5.filterNot  { it.fps == FPS.FPS24 || it.fps == FPS.FPS48 }.toSet(),
    H6_BLACK   to H6,
    HERO_2018  to H18,
    H7_WHITE   to H7W.filterNot { it == ntsc(FPS.FPS60, _1440) }.toSet(),
    H7_SILVER  to H7S.filterNot { it == ntsc(FPS.FPS60, _1440) }.toSet(),
    H7_BLACK   to H7B
)

/**
 * Its keys decide which models nearestSupportedStreamingResolution accepts, and any other model
 * throws UnsupportedCameraException.
 */
@VisibleForTesting
val supportedFpsRes: Map<GoproModel, Set<FpsRes>> = mapOf(
    H5_SESSION to H5S,
    H5_BLACK   to H5,
    H6_BLACK   to H6,
    HERO_2018  to H18,
    H7_WHITE   to H7W,
    H7_SILVER  to H7S,
    H7_BLACK   to H7B
)

/**
 * Converts pts from the frame's timescale to milliseconds. For example, pts 90000 at timescale
 * 90000 gives 1000.
 */
fun AVFrame.msec()                  : Long    = TimeUtil.convertTimescale(pts, timescale, 1000)
fun AVFrame.hmsms()                           = TimeUtil.hmsms(msec())
/**
 * Same conversion for a bare value with an explicit timescale, formatted by TimeUtil.hmsms.
 */
fun Long.hmsms(timescale     : Long): String  = TimeUtil.hmsms(TimeUtil.convertTimescale(this, timescale, 1000))

/**
 * Non-video frames pass through, and video must use timescale 90000 or checkState throws. The pts
 * is divided by 1000 to get a frame index, with the remainder dropped, and the index times 1001 is
 * read in a 60000 timescale. For example, pts 3000 gives index 3, then 3003, then about 4504.5 at
 * 90000. Each duration comes out near 1501.5 ticks.
 */
fun AVFrame.force90to60(): AVFrame {
    if (!this.isVideo())
        return this
    checkState(this.timescale == 90000L, "expected ts timescale got %s", this.timescale)
    val pts = (this.pts / 1000) * 1001
    val newPts = TimeUtil.convertTimescale(pts, 60000, 90000)
    val dur = TimeUtil.convertTimescale(pts + 1001, 60000, 90000) - newPts
    this.pts = newPts
    this.duration = dur
    return this
}

/**
 * Uses the same scheme with frames 3003 ticks apart, rebuilt in a 24000 timescale. For example,
 * pts 6006 gives index 2, then 2002, then about 7507.5 at 90000, with durations near 3753.75
 * ticks. The pts is changed on the same frame object, which is returned.
 */
fun AVFrame.force30to24(): AVFrame {
    if (!this.isVideo())
        return this
    checkState(this.timescale == 90000L, "expected ts timescale got %s", this.timescale)
    val pts = (this.pts / 3003) * 1001
    val newPts = TimeUtil.convertTimescale(pts, 24000, 90000)
    val dur = TimeUtil.convertTimescale(pts + 1001, 24000, 90000) - newPts
    this.pts = newPts
    this.duration = dur
    return this
}

/**
 * ntsc and pal fix the standard, while fr takes it as an argument, and H7B uses fr for all its
 * entries.
 */
fun ntsc(fps: FPS, res: VideoResolution): FpsRes = FpsRes(fps, res, NTSC)

fun pal(fps: FPS, res: VideoResolution): FpsRes = FpsRes(fps, res, PAL)

fun fr(fps: FPS, res: VideoResolution, standard: VideoStandard) = FpsRes(fps, res, standard)
