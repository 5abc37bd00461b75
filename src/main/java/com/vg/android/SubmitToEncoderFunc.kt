/*
 * Copies one timestamped PCM chunk into a dequeued encoder input buffer and queues it with its
 * microsecond timestamp. A null chunk instead queues an empty end-of-stream buffer.
 */
package com.vg.android

import android.media.MediaCodec
import com.vg.live.worker.Allocator
import java.nio.ByteBuffer
import rx.functions.Func2

internal class SubmitToEncoderFunc(
        private val codec: MediaCodec,
        private val allocator: Allocator
) : Func2<Usec<ByteBuffer>?, CodecEvent, CodecEvent> {

    override fun call(input: Usec<ByteBuffer>?, codecInput: CodecEvent): CodecEvent {
        if (input == null) {
            codec.queueInputBuffer(codecInput.index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        } else {
            val samples = input.value
            val truePtsUs = input.uSec
            // The size is read before put, because put consumes the remaining bytes of samples.
            val sampleSize = samples.remaining()
            val bufferId = codecInput.index
            codecInput.data.put(samples)
            // The chunk goes back to the allocator once copied.
            allocator.release(samples)
            codec.queueInputBuffer(bufferId, 0, sampleSize, truePtsUs, 0)
        }
        return codecInput
    }
}
