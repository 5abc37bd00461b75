/*
 * Subtracts each buffer's remaining bytes from the shared counter, balancing AddBufferedSize only
 * if remaining is unchanged.
 */
package io.live4.camera.pilot

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong

import rx.functions.Action1

class SubtractBufferedSize(private val buffered: AtomicLong) : Action1<ByteBuffer> {

    override fun call(buffer: ByteBuffer) {
        buffered.addAndGet(-buffer.remaining().toLong())
    }
}
