/*
 * Polls the codec for a free input buffer, waiting up to 10 ms. It emits the buffer as a
 * CodecEvent carrying its index and the cleared buffer for a submitter to fill.
 */
package com.vg.android

import android.media.MediaCodec
import java.nio.Buffer
import java.nio.ByteBuffer
import rx.Observer
import rx.functions.Action1

internal class DequeueInputAction(
        private val codec: MediaCodec,
        private val inputBuffers: Array<ByteBuffer>
) : Action1<Observer<in CodecEvent>> {

    override fun call(t: Observer<in CodecEvent>) {
        val bufferId = codec.dequeueInputBuffer(10000L)
        // A negative id means no buffer was free in time, and nothing is emitted.
        if (bufferId >= 0) {
            (inputBuffers[bufferId] as Buffer).clear()

            val ce = CodecEvent()
            ce.codec = codec
            ce.action = "dequeueInputBuffer"
            ce.index = bufferId
            ce.data = inputBuffers[bufferId]
            t.onNext(ce)
        }
    }

}
