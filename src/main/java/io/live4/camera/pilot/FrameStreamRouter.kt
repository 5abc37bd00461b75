/*
 * Routes each keyed group of frames. "V" frames pass through after frame.retain() is offered to
 * the camera's previewFrames. "A" PCM frames are encoded to AAC with each emitted LRV profile's
 * sample rate and channels, one encoding after another through concatMap. Frames with any other
 * key are released to the allocator, and that group emits nothing.
 */
package io.live4.camera.pilot

import com.vg.android.RxCodec
import com.vg.live.video.AVFrame
import com.vg.live.worker.Allocator

import io.live4.camera.LRVProfile

import rx.Observable
import rx.functions.Func1
import rx.observables.GroupedObservable

class FrameStreamRouter(
		private val camera: PilotCamera,
		private val profile: Observable<LRVProfile>,
		private val allocator: Allocator
) : Func1<GroupedObservable<String, AVFrame>, Observable<AVFrame>> {
	override fun call(observable: GroupedObservable<String, AVFrame>) = when (observable.key) {
		"V" -> observable.doOnNext { frame -> camera.previewFrames.offer(frame.retain()) }
		"A" -> profile.concatMap { lrvProfile ->
			RxCodec.pcmAudioAsAAC(observable, lrvProfile.audioSampleRate, lrvProfile.audioChannels, allocator)
		}
		else -> observable.doOnNext { frame -> allocator.releaseData(frame) }.ignoreElements()
	}
}
