/*
 * Extracts the buffer from a frame as an RxJava mapping function.
 */
package io.live4.camera.pilot

import java.nio.ByteBuffer

import rx.functions.Func1

object AudioBuffer : Func1<FrameByteBuffer, ByteBuffer> {

    override fun call(f: FrameByteBuffer): ByteBuffer = f.buffer
}
