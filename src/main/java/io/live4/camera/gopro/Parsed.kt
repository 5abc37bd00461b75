package io.live4.camera.gopro

import com.vg.live.worker.Allocator

import java.nio.ByteBuffer

import org.jcodec.codecs.h264.io.model.NALUnitType

/** Parsed NAL unit or other data */
class Parsed(
        // NALU data (ByteBuffer from Allocator)
        var nalData: ByteBuffer? = null,
        // Fourcc data
        val fourcc: Int = 0,
        // NALU type: SPS, PPS, IDR, etc
        val nalType: NALUnitType? = null) {

    /** Release ByteBuffer for re-use */
    fun releaseData(alloc: Allocator) {
        alloc.release(nalData)
        // The RELEASED marker rather than null sets a released unit apart from one that never held
        // data.
        nalData = Allocator.RELEASED
    }

}
