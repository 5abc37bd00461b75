package io.live4.camera.pilot

import com.vg.live.video.AVFrame

import rx.functions.Func1

/**
 * Used as the grouping key that FrameStreamRouter switches on.
 */
object FrameType : Func1<AVFrame, String> {
	override fun call(frame: AVFrame) = frame.type
}
