package io.live4.camera.pilot

import com.vg.live.video.AVFrame

import rx.functions.Func1

/**
 * Used as the grouping key that FrameStreamRouter switches on.
 * This key picks the branch in ParsedFrames: "V", "A", or any other value.
 * One key for both: an AVFrame's type, or a FrameByteBuffer's type.
 */
object FrameType : Func1<Any, String> {
	override fun call(frame: Any) = if (frame is AVFrame) call(frame) else call(frame as FrameByteBuffer)
	fun call(frame: AVFrame) = frame.type

    fun call(f: FrameByteBuffer): String = f.type
}
