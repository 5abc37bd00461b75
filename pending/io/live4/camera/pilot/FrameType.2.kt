package io.live4.camera.pilot

import rx.functions.Func1

/**
 * This key picks the branch in ParsedFrames: "V", "A", or any other value.
 */
object FrameType : Func1<FrameByteBuffer, String> {

    override fun call(f: FrameByteBuffer): String = f.type
}
