/*
 * Fills a dequeued decoder input buffer with one AAC frame and queues it. When handed the
 * END_OF_STREAM sentinel, it queues an empty end-of-stream buffer instead.
 */
package com.vg.android

import android.media.MediaCodec
import com.vg.live.video.AVFrame
import com.vg.live.worker.Allocator
import com.vg.util.TimeUtil
import io.live4.transcoder.END_OF_STREAM
import rx.functions.Func2
import io.live4.transcoder.Codecs

internal class SubmitToDecoderFunc(
        private val allocator: Allocator
) : Func2<AVFrame, CodecEvent, CodecEvent> {

    override fun call(input: AVFrame, codecInput: CodecEvent): CodecEvent {
        // This is an identity check, so only the shared sentinel instance signals the end.
        if (input === END_OF_STREAM) {
            codecInput.codec.queueInputBuffer(codecInput.index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        } else {
            codecInput.data.put(input.data())
            allocator.releaseData(input)
            // The pts is converted from the frame's own timescale to microseconds, the unit
            // queueInputBuffer takes.
            val ptsUs = TimeUtil.convertTimescale(input.pts, input.timescale, Codecs.MICROSEC_TIMESCALE)
            codecInput.codec.queueInputBuffer(codecInput.index, 0, input.dataSize, ptsUs, 0)
        }
        return codecInput
    }

}
