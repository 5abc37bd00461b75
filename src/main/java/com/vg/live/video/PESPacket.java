/*
 * Parses program-stream and PES packet headers from a ByteBuffer. readPESHeader reads the 4-byte
 * start marker and the 16-bit length, then chooses the MPEG-2 or MPEG-1 layout from the first
 * flags byte. Both layouts fill the timestamps and leave the input at the first payload byte.
 * These parsers never set _payload.
 */
package com.vg.live.video;

import java.nio.ByteBuffer;

/** A PES packet: stream id, 90 kHz timestamps (-1 when absent) and its payload. */
public class PESPacket {
    public int streamId;
    /**
     * -1 marks an absent timestamp, since a parsed 33-bit value is never negative.
     */
    public long pts = -1;
    public long dts = -1;
    public long duration;
    public long streamOffset;
    public int streamSize;
    public int payloadSize;
    public int payloadOffset;
    public ByteBuffer _payload;

    public ByteBuffer payload() {
        // Throws if _payload was never set; the duplicate leaves the stored buffer's position
        // alone.
        return _payload.duplicate();
    }

    public static boolean isAudio(int streamId) {
        return streamId >= 0xc0 && streamId <= 0xdf;
    }

    public static boolean isVideo(int streamId) {
        return streamId >= 0xe0 && streamId <= 0xef;
    }

    /** A start code 00 00 01 followed by a PES stream id (0xBC and up). */
    public static boolean psMarker(int marker) {
        // For 0x000001E0, the top three bytes are 00 00 01 and E0 is at least 0xBC, so it matches;
        // 0x000001B3 fails the id test.
        return (marker & 0xffffff00) == 0x100 && (marker & 0xff) >= 0xbc;
    }

    /** The MPEG-2 header after the flags byte: PTS and DTS, leaving the input at the payload. */
    public static PESPacket mpeg2Pes(int flags, int length, int marker, ByteBuffer in, long streamOffset) {
        PESPacket p = newPacket(length, marker, streamOffset);
        int flags2 = in.get() & 0xff;
        int headerLength = in.get() & 0xff;
        int headerEnd = in.position() + headerLength;
        // The top two bits of flags2 signal the timestamps: 10 means PTS only, 11 means PTS and
        // DTS, and 00 or 01 means neither.
        if ((flags2 & 0xc0) == 0x80 || (flags2 & 0xc0) == 0xc0) {
            p.pts = readTs(in);
            p.dts = (flags2 & 0xc0) == 0xc0 ? readTs(in) : -1;
        }
        // Jumps to the end of the declared header, skipping optional fields after the timestamps
        // and any stuffing.
        in.position(headerEnd);
        return p;
    }

    /** The MPEG-1 header, whose first byte (stuffing or flags) was read as flags. */
    public static PESPacket mpeg1Pes(int flags, int length, int marker, ByteBuffer in, long streamOffset) {
        PESPacket p = newPacket(length, marker, streamOffset);
        int b = flags;
        // 0xFF bytes are stuffing; b ends on the first byte that is not.
        while (b == 0xff && in.hasRemaining()) {
            b = in.get() & 0xff;
        }
        // 01 in the top bits starts a 2-byte buffer field; its second byte is skipped, and the
        // byte after it becomes the timestamp marker.
        if ((b & 0xc0) == 0x40) {
            in.get();
            b = in.get() & 0xff;
        }
        if ((b & 0xf0) == 0x20) {
            // Steps back one byte, because the marker nibble is also the first byte of the 5-byte
            // timestamp.
            in.position(in.position() - 1);
            p.pts = readTs(in);
        } else if ((b & 0xf0) == 0x30) {
            in.position(in.position() - 1);
            p.pts = readTs(in);
            p.dts = readTs(in);
        }
        return p;
    }

    private static PESPacket newPacket(int length, int marker, long streamOffset) {
        PESPacket p = new PESPacket();
        p.streamId = marker & 0xff;
        // This is the 16-bit length field as read from the header, not the payload length left
        // after the header.
        p.payloadSize = length;
        p.streamOffset = streamOffset;
        return p;
    }

    private static long readTs(ByteBuffer in) {
        long b0 = in.get() & 0xff;
        long b12 = in.getShort() & 0xffff;
        long b34 = in.getShort() & 0xffff;
        // Drops the marker bits, taking 3 bits from the first byte and 15 from each 16-bit half,
        // for a 33-bit value.
        return ((b0 & 0x0e) << 29) | ((b12 >> 1) << 15) | (b34 >> 1);
    }

    /** Absolute position of the next start marker, or the limit when there is none. */
    public static int nextPsMarkerPosition(ByteBuffer buf) {
        for (int i = buf.position(); i + 4 <= buf.limit(); i++) {
            if (psMarker(buf.getInt(i))) {
                return i;
            }
        }
        return buf.limit();
    }

    public static PESPacket readPESHeader(ByteBuffer input, long streamOffset) {
        int marker = input.getInt();
        if (!psMarker(marker)) {
            return null;
        }
        int length = 0xffff & input.getShort();
        int flags = input.get() & 0xff;
        if ((flags & 0xc0) == 0x80) {
            return mpeg2Pes(flags, length, marker, input, streamOffset);
        }
        return mpeg1Pes(flags, length, marker, input, streamOffset);
    }

    @Override
    public String toString() {
        return "PES sid=" + Integer.toHexString(streamId) + " pts=" + pts + " dts=" + dts + " size=" + payloadSize;
    }
}
