/*
 * Adds each buffer's remaining byte count to the shared counter without moving the buffer's
 * position.
 */
package io.live4.camera.pilot

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong

import rx.functions.Action1

class AddBufferedSize(private val buffered: AtomicLong) : Action1<ByteBuffer> {

    override fun call(buffer: ByteBuffer) {
        buffered.addAndGet(buffer.remaining().toLong())
    }
}
