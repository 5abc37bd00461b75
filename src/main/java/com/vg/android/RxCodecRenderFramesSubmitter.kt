/*
 * Fills one free decoder input slot from one frame. It takes a frame and an onInputBufferAvailable
 * event, converts the pts to microseconds and picks the buffer flags. It copies the bytes into the
 * codec's input buffer, converting length-prefixed NAL units when there is no start code, then
 * queues them. Codec IllegalStateExceptions are logged rather than thrown, and the frame is always
 * returned.
 */
package com.vg.android

import android.media.MediaCodec
import com.vg.live.video.AVFrame
import com.vg.live.worker.Allocator
import com.vg.util.TimeUtil
import io.live4.transcoder.mp4toAnnexB
import java.nio.ByteBuffer
import rx.functions.Func2
import io.live4.transcoder.Codecs

object RxCodecRenderFramesSubmitter : Func2<AVFrame, CodecEvent, AVFrame> {
    override fun call(frame: AVFrame, event: CodecEvent): AVFrame {
        val pts = TimeUtil.convertTimescale(frame.pts, frame.timescale, Codecs.MICROSEC_TIMESCALE)

        // A frame whose data was already handed back to the allocator is not copied. The slot is
        // still queued, so the codec does not lose the input index.
        if (frame._data == Allocator.RELEASED) {
            RxCodec.log.debug("skip released frame {}", frame)
            // hand the input buffer back empty
            try {
                event.codec.queueInputBuffer(event.index, 0, 0, pts, 0)
            } catch (e: IllegalStateException) {
                RxCodec.log.error("queueInputBuffer0 error {}", e.toString())
            }
            return frame
        }

        // non-video frames carry the codec config (SPS/PPS)
        val flags = if ("V" == frame.type) {
            if (frame.isIFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
        } else {
            MediaCodec.BUFFER_FLAG_CODEC_CONFIG
        }
        try {
            val data: ByteBuffer = frame.data()
            val size = data.remaining()
            val inputBuff = event.codec.getInputBuffer(event.index)
            // no start code: convert length-prefixed NAL units to Annex B
            if(data.getInt(data.position()) != 1) {
                mp4toAnnexB(data, inputBuff!!)
            } else {
                inputBuff!!.put(data)
            }
            // size is the source byte count, measured before the copy consumed the data.
            event.codec.queueInputBuffer(event.index, 0, size, pts, flags)
        } catch (e: IllegalStateException) {
            RxCodec.log.error("getInputBuffer/queueInputBuffer error {}", e.toString())
        }
        return frame
    }
}
