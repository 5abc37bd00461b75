/*
 * Returns each frame's buffer to the allocator of the camera held by parsed.
 */
package io.live4.camera.pilot

import rx.functions.Action1

class ReleaseFrameBuffer(private val parsed: ParsedFrames) : Action1<FrameByteBuffer> {

    override fun call(f: FrameByteBuffer) = parsed.camera.allocator.release(f.buffer)
}
