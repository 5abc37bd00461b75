/*
 * Each call polls the codec once for an output buffer, waiting up to 10 ms, copies it out through
 * the allocator and emits it as a CodecEvent. Buffer-set and format changes are kept in fields, so
 * one instance must be reused across calls for a codec.
 */
package com.vg.android

import android.media.MediaCodec
import android.media.MediaFormat
import com.vg.live.worker.Allocator
import java.nio.Buffer
import java.nio.ByteBuffer
import rx.Observer
import rx.functions.Action1

class DequeueOutputAction(private val codec: MediaCodec, private val allocator: Allocator) : Action1<Observer<in CodecEvent>> {
    /**
     * Null until the codec reports INFO_OUTPUT_FORMAT_CHANGED, so earlier events carry a null
     * format.
     */
    var format: MediaFormat? = null
    var mBuffers: Array<ByteBuffer> = codec.outputBuffers

    override fun call(o: Observer<in CodecEvent>) {
        val info = MediaCodec.BufferInfo()

        val bufferId = codec.dequeueOutputBuffer(info, 10000L)

        if (bufferId >= 0) {
            val buffer = mBuffers[bufferId]
            (buffer as Buffer).mark()
            val data = allocator.copy(buffer)
            (buffer as Buffer).reset()
            // The data is already copied, so the buffer goes straight back to the codec; false
            // means it is not rendered to a surface.
            codec.releaseOutputBuffer(bufferId, false)
            val output = CodecEvent()
            output.action = "dequeueOutputBuffer"
            output.data = data
            output.index = bufferId
            output.codec = codec
            output.bufferInfo = info
            output.format = format
            o.onNext(output)
        } else if (bufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            mBuffers = codec.outputBuffers
        } else if (bufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            format = codec.outputFormat
            RxCodec.log.info("format {}", format!!.toString())
        } else if (bufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
            //no output available yet
        } else {
            RxCodec.log.error("Message: {}", bufferId)
        }

        // The end-of-stream flag completes the observer after this call's buffer, if any.
        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
            o.onCompleted()
        }
    }
}
