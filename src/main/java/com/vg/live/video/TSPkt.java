package com.vg.live.video;

import java.nio.ByteBuffer;

/** One 188-byte MPEG-TS packet: its header fields and the buffer holding it. */
public class TSPkt {
    public int pid;
    public boolean payloadStart;
    public int payloadLength;
    public long streamOffset;
    public ByteBuffer _data;
    private int continuityCounter;
    private boolean hasPayload;
    private int payloadOffset;

    public boolean hasPayload() {
        return hasPayload;
    }

    /** The payload bytes of the packet, after the header and the adaptation field. */
    public ByteBuffer payload() {
        ByteBuffer d = _data.duplicate();
        d.position(payloadOffset);
        d.limit(payloadOffset + payloadLength);
        return d;
    }

    public int getContinuityCounter() {
        return continuityCounter;
    }

    /** Parses the packet that starts at the buffer's position; the buffer becomes the packet's data. */
    public static void parsePacket(TSPkt into, ByteBuffer packet) {
        int start = packet.position();
        int h = packet.getInt(start);
        into._data = packet;
        into.payloadStart = (h & 0x400000) != 0;
        into.pid = (h >> 8) & 0x1fff;
        int adaptation = (h >> 4) & 3;
        into.continuityCounter = h & 0xf;
        into.hasPayload = (adaptation & 1) != 0;
        int offset = start + 4;
        if ((adaptation & 2) != 0 && offset < packet.limit()) {
            offset += 1 + (packet.get(offset) & 0xff);
        }
        offset = Math.min(offset, packet.limit());
        into.payloadOffset = offset;
        into.payloadLength = into.hasPayload ? packet.limit() - offset : 0;
    }

    /** PIDs of program data: not the PAT, CAT and other reserved tables, not the null packet. */
    public static boolean isElementaryStreamPID(int pid) {
        return pid >= 0x10 && pid < 0x1fff;
    }

    @Override
    public String toString() {
        return "TSPkt pid=" + pid + (payloadStart ? " start" : "") + " len=" + payloadLength + " @" + streamOffset;
    }
}
