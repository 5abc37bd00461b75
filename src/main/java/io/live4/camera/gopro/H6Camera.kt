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

class H6Camera @kotlin.jvm.JvmOverloads constructor(
	cameraHttpBuilder: OkHttpClient.Builder = OkHttpClient.Builder(),
	bindSocket: Action1<DatagramSocket> = Action1 {},
	macAddr: String = "01:02:03:04:05:06") : H4Camera(cameraHttpBuilder, bindSocket, macAddr) {

	override fun connect(): Observable<out ICamera> {
		// Connecting wakes the camera, loads its control description and waits for one status
		// update before emitting this camera.
		return wake(bindSocket, macAddr)
			.concatMap {getGpControl}
			.concatMap {sharedStatusUpdates.take(1)}
			.map {this}
	}

	override fun startRecord(): Observable<GoproStatus> {
		// The camera clock is set to the phone's current time before recording starts.
		val request = GET(Hero4Urls.setTime(System.currentTimeMillis()))
		return r(request)
			.concatMap {
				val request = GET(Hero4Urls.StartRecord)
				r(request)
			}.doOnNext {
				log.debug("startRecord {}", StringEscapeUtils.escapeJava(it))
			}.concatMap {status}
	}

	override fun getFrames(allocator: Allocator): Observable<AVFrame> {
		val grabbed = previewFrames(allocator)
			.filter(SimpleAllocator.releaseUnknown(allocator))
		// The status paired with the first preview restart fixes the wall-clock lag for the whole
		// stream. The stream ends once the camera disconnects.
		return restartPreview()
			.zipWith(status) {_, s -> s}
			.concatMap {s ->
				val jumpReset = HackPtsJump()
				// Frames are retimed per model and frame rate before the jump reset and wall-clock
				// stamping, so those steps see the adjusted timestamps.
				grabbed.compose(hackfps())
					.map {jumpReset.nextFrame(it)}
					.compose(Transformer<AVFrame, AVFrame> {frames ->
						AVFrameUtil.wctsFromPts(frames, 0, wallClockLag(s))
					})
					.compose(counters())
					.filter(SimpleAllocator.releaseUnknown(allocator))
			}.takeUntil(onDisconnected())
	}

	private fun model(): Observable<GoproModel> {
		return if (model != null) Observable.just<GoproModel>(model!!) else version().map {GoproModel.fromVersion(it)}
	}

	private fun fpsres(): Observable<FpsRes> {
		return sharedStatusUpdates.map {FpsRes.fpsResFromStatus(it)}
	}

	fun isHero7(m: GoproModel, fr: FpsRes): Boolean {
		return (m == GoproModel.H7_SILVER || m == GoproModel.H7_WHITE)
			&& fr == ntsc(FPS.FPS60, _1440)
	}

	fun isHero5(m: GoproModel, fr: FpsRes): Boolean {
		return (m == GoproModel.H5_BLACK || m == GoproModel.H5_SESSION)
			&& (fr.fps == FPS.FPS24 || fr.fps == FPS.FPS48)
	}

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

	override fun nearestSupportedStreamingResolution(status: ICameraStatus): FpsRes? {
		// Models with no entry, including an unknown model, are rejected before any lookup.
		if (!supportedFpsRes.containsKey(model))
			throw UnsupportedCameraException("unsupported camera $model")

		val res = FpsRes.fpsResFromStatus(status)
		val supported = supportedFpsRes[model] ?: setOf()
		return if (supported.contains(res)) res else SupportedResolution.nearest(res, supported)
	}

	override fun nearestSupportedBroadcastResolution(status: ICameraStatus): FpsRes? {
		if (!broadcastOnlyFpsRes.containsKey(model))
			throw UnsupportedCameraException("unsupported camera $model")

		val res = FpsRes.fpsResFromStatus(status)
		val supported = broadcastOnlyFpsRes[model] ?: setOf()
		return if (supported.contains(res)) res else SupportedResolution.nearest(res, supported)
	}

	override fun setFpsRes(fr: FpsRes): Observable<out ICameraStatus> {
		// An H7_BLACK first gets the aspect ratio of the requested resolution, then the common
		// frame-rate and resolution settings.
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

	override fun wallClockLag(status: GoproStatus): Long {
		// Only an H7_BLACK with stabilization on uses the larger lag of 1400; every other case
		// uses 400.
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
				if (swss != null) {
					val res = swss.getOptionByDisplayName(height.toString())
					if (res != null) {
						// For example, height 720 gets 4000000 and any other option, such as 480,
						// gets 2000000.
						val bitrate = if (height.toInt() == 720) {
							4000000
						} else {
							2000000
						}
						// The bitrate, one status read and window size run strictly in order. Only
						// the last response is kept and mapped to true, and any failing request
						// errors the Single instead.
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
