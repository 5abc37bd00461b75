/*
 * Watches H.264 frames for a change of SPS. When the SPS differs from the last one seen, it emits
 * a synthetic config frame holding the new SPS and PPS, each with a marker and NAL type byte,
 * before the frame itself. Otherwise the frame passes through alone. The last SPS is instance
 * state, so one injector must serve one stream.
 */
package com.vg.android

import com.vg.live.video.AVFrame
import com.vg.util.HexDump
import java.nio.ByteBuffer
import org.jcodec.codecs.h264.io.model.NALUnitType
import rx.Observable
import rx.functions.Func1

class RxCodecRenderFramesSpsPpsInjector : Func1<AVFrame, Observable<AVFrame>> {
    /**
     * Holds a duplicate of the most recent SPS. ByteBuffer equality compares the remaining bytes,
     * so the later != test is a content comparison, not an identity check.
     */
    var lastSpsBuf: ByteBuffer? = null
    override fun call(frame: AVFrame): Observable<AVFrame> {
        // The first frame seeds the state and must carry an SPS. Since it then equals itself, no
        // config frame is emitted ahead of it.
        if(lastSpsBuf == null) {
          lastSpsBuf = frame.spsBuf!!.duplicate()
        }
        if(frame.spsBuf != lastSpsBuf) {
            // SPS changed: emit a frame holding only SPS and PPS ahead of this one
            RxCodec.log.debug("new SPS. pts {}", frame.pts)
            RxCodec.log.debug("lastSpsBuf\n{}", HexDump.hexdump(lastSpsBuf))
            RxCodec.log.debug("frame.spsBuf\n{}", HexDump.hexdump(frame.spsBuf))
            lastSpsBuf = frame.spsBuf!!.duplicate()
            // Room for a marker, one type byte and the payload per unit. The buffer is filled
            // exactly when RxCodec.nalUnitMarker is 4 bytes; for example, a 20-byte SPS and a
            // 4-byte PPS give 34.
            val mergeBuff = ByteBuffer.allocate(
                5 + frame.spsBuf!!.remaining() +
                5 + frame.ppsBuf!!.remaining())
            mergeBuff.put(RxCodec.nalUnitMarker)
            mergeBuff.put(NALUnitType.SPS.value.toByte())
            mergeBuff.put(frame.spsBuf!!.duplicate())
            mergeBuff.put(RxCodec.nalUnitMarker)
            mergeBuff.put(NALUnitType.PPS.value.toByte())
            mergeBuff.put(frame.ppsBuf!!.duplicate())
            // Type "F" makes the submitter flag this frame as codec config and keeps the preview
            // release from freeing it. It copies pts and timescale, so it gets the same
            // microsecond time as the frame it precedes.
            val newFrame = AVFrame("F", -1, mergeBuff.capacity())
            newFrame._data = mergeBuff
            newFrame.pts = frame.pts
            newFrame.timescale = frame.timescale
            return Observable.just(newFrame, frame)
        }
        return Observable.just(frame)
    }
}
