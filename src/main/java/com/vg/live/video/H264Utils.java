/*
 * Decodes H.264 SPS and PPS payloads through jcodec. Each input is first copied with the given
 * allocator, and emulation-prevention bytes are removed from the copy. The copy is released once
 * parsing ends, whether or not the parse threw.
 */
package com.vg.live.video;

import com.vg.live.worker.Allocator;

import org.jcodec.codecs.h264.io.model.PictureParameterSet;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;

import java.nio.ByteBuffer;

public class H264Utils {
    /** Parses an SPS given without its NAL header byte; the caller's bytes stay escaped. */
    public static SeqParameterSet readSps(ByteBuffer sps, Allocator allocator) {
        ByteBuffer copy = unescaped(sps, allocator);
        try {
            return SeqParameterSet.read(copy);
        } finally {
            allocator.release(copy);
        }
    }

    public static PictureParameterSet readPps(ByteBuffer pps, Allocator allocator) {
        ByteBuffer copy = unescaped(pps, allocator);
        try {
            return PictureParameterSet.read(copy);
        } finally {
            allocator.release(copy);
        }
    }

    private static ByteBuffer unescaped(ByteBuffer b, Allocator allocator) {
        // Copying first leaves the caller's buffer untouched, since unescapeNAL rewrites the bytes
        // in place.
        ByteBuffer copy = allocator.copy(b);
        org.jcodec.codecs.h264.H264Utils.unescapeNAL(copy);
        return copy;
    }
}
