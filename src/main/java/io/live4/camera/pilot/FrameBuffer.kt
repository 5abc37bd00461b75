/*
 * Extracts the buffer from a frame, for use as an RxJava map step.
 */
package io.live4.camera.pilot

import java.nio.ByteBuffer

import rx.functions.Func1

object FrameBuffer : Func1<FrameByteBuffer, ByteBuffer> {

    override fun call(f: FrameByteBuffer): ByteBuffer = f.buffer
}
