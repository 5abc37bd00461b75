/*
 * Splits H.264 Annex-B data into NAL units and maps a NAL header byte to its jcodec type. splitNal
 * scans with absolute indices and never moves the input's position or limit. The parts it returns
 * are slices that share the input's bytes.
 */
package com.vg.live.video;

import org.jcodec.codecs.h264.io.model.NALUnitType;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class NAL {
    public NALUnitType type;
    public ByteBuffer nalData;

    public static NALUnitType readNal(int nalHeaderByte) {
        // The low 5 bits are nal_unit_type, so header byte 0x65 gives type 5.
        return NALUnitType.fromValue(nalHeaderByte & 0x1f);
    }

    /**
     * Splits Annex-B data at its start codes; each part keeps its own start code in front, so its
     * NAL header byte is at +4 for a 4-byte start code.
     */
    public static List<ByteBuffer> splitNal(ByteBuffer annexB) {
        List<ByteBuffer> result = new ArrayList<>();
        int start = -1;
        int lim = annexB.limit();
        for (int i = annexB.position(); i + 3 <= lim; i++) {
            if (annexB.get(i) == 0 && annexB.get(i + 1) == 0 && annexB.get(i + 2) == 1) {
                // A zero just before 00 00 01 makes this a 4-byte start code, so the part begins
                // there; the check never looks before the input's position.
                int codeStart = i > annexB.position() && annexB.get(i - 1) == 0 ? i - 1 : i;
                // Bytes before the first start code are dropped, and codeStart > start keeps an
                // empty part out.
                if (start >= 0 && codeStart > start) {
                    result.add(slice(annexB, start, codeStart));
                }
                start = codeStart;
                // Skips the rest of the 3-byte code, and the loop's i++ then lands just past the
                // 01.
                i += 2;
            }
        }
        if (start >= 0) {
            result.add(slice(annexB, start, lim));
        }
        return result;
    }

    private static ByteBuffer slice(ByteBuffer b, int from, int to) {
        ByteBuffer d = b.duplicate();
        d.limit(to);
        d.position(from);
        return d.slice();
    }

    @Override
    public String toString() {
        return type + " " + (nalData == null ? 0 : nalData.remaining());
    }
}
