/*
 * Turns a stream of camera records into audio and video AVFrames. Each record has a 12-byte header
 * (an int whose top byte is the type, a packet index short at offset 8 and a payload length short
 * at offset 10), followed by 188-byte MPEG-TS packets. frames drops records of unknown type and
 * uses sameList to group consecutive records into lists. It rebuilds each list into PES data with
 * parsePes and then demuxes per stream id. Records and work buffers come from the given Allocator
 * and are released here once parsed.
 */
package io.live4.camera.gopro;

import com.github.davidmoten.rx.Transformers;
import com.vg.live.video.AVFrame;
import com.vg.live.video.AVFrameUtil;
import com.vg.live.video.PESPacket;
import com.vg.live.video.TSDemuxer;
import com.vg.live.video.TSPkt;
import com.vg.live.worker.Allocator;

import java.nio.ByteBuffer;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Func1;

public class G4Packet {

    /**
     * Type codes compared with the low four bits of the header's top byte; each END_ code is its
     * base code with END_OF_FRAME_FLAG set, e.g. 0x4|0x2 = 0x6, and END_P2 also sets bit 0.
     */
    static final int I = 0x4;
    static final int P = 0xc;
    static final int A = 0x2;
    static final int END_I = 0x6;
    static final int END_P = 0xe;
    static final int END_P2 = 0xf;
    private static final int PMT_PID = 256;
    private static final Logger log = LoggerFactory.getLogger(G4Packet.class);
    /**
     * Labels indexed by type code; since END_I, END_P and END_P2 equal I|2, P|2 and P|3, they read
     * as I2, P2 and P3.
     */
    private static final String[] G4TYPE = new String[256];
    static {
        G4TYPE[I] = "I";
        G4TYPE[I | (1<<1)] = "I2";
        G4TYPE[P] = "P";
        G4TYPE[P | (1<<1)] = "P2";
        G4TYPE[P | (1<<1) | (1<<0)] = "P3";
        G4TYPE[A] = "A";
    };

    private static final int END_OF_FRAME_FLAG = 0x2;

    private static int header(ByteBuffer b) {
        return b.getInt(b.position());
    }

    protected static boolean hasEndOfFrame(ByteBuffer b) {
        return ((header(b) >> 24) & END_OF_FRAME_FLAG) != 0;
    }

    private static short packetIndex(ByteBuffer b) {
        return b.getShort(b.position() + 8);
    }
    private static short dataLen(ByteBuffer b) {
        return b.getShort(b.position() + 10);
    }

    @Nonnull
    static List<PESPacket> parsePes(Allocator alloc, List<ByteBuffer> data) {
        TSPkt pkt = new TSPkt();
        int totalLen = 0;
        for(ByteBuffer g: data) {
            totalLen += dataLen(g);
        }

        ByteBuffer pesBuf = alloc.acquire(totalLen);
        int frames = 0;
        for (ByteBuffer g: data) {
            ByteBuffer p = payload(g);
            int lim = p.limit();
            int pipLen = 188;
            int pos = p.position();
            while (pos < lim) {
                p.position(pos);
                p.limit(pos + pipLen);
                TSPkt.parsePacket(pkt, p);
                if (TSPkt.isElementaryStreamPID(pkt.pid) && pkt.pid != PMT_PID) {
                    if (pkt.payloadStart) {
                        pesBuf.clear();
                        ++frames;
                    }
                    pesBuf.put(pkt.payload());
                }
                pos += pipLen;
            }
        }

        pesBuf.flip();
        List<PESPacket> pesPackets = TSDemuxer.parsePes(alloc, 0, 0, pesBuf);

        if (frames != 1) {
            StringBuilder ps = new StringBuilder();
            for (ByteBuffer g: data) {
                int offset = 0;
                short packetIdx = g.getShort(offset + 8);
                ps.append(Integer.toHexString(g.getInt(offset)));
                ps.append(":");
                ps.append(packetIdx);
                ps.append(", ");
            }
            log.warn("{} frames per g4list {} pes: {}", frames, ps, pesPackets);
        }

        // The input records and the assembly buffer both go back to the allocator, so callers must
        // not touch them after this returns.
        for (ByteBuffer g: data) {
            alloc.release(g);
        }

        alloc.release(pesBuf);

        return pesPackets;
    }


    public static Observable<AVFrame> frames(Allocator a, Observable<ByteBuffer> data) {
        return data.filter(releaseUnknown(a))
                .compose(Transformers.toListWhile(G4Packet::sameList))
                .concatMapIterable(g4List -> parsePes(a, g4List))
                .groupBy(p -> p.streamId)
                .flatMap(g -> {
                    Observable<PESPacket> durPackets = TSDemuxer.setPESPacketDuration(g);
                    if (PESPacket.isAudio(g.getKey())) {
                        return durPackets.concatMapIterable(p ->
                                TSDemuxer.adts2asc(TSDemuxer.pesToAAC(a, p), a));

                    } else if (PESPacket.isVideo(g.getKey())) {
                        return AVFrameUtil.INSTANCE.populateSpsPps(durPackets
                                .concatMapIterable(p ->
                                        TSDemuxer.pesPacketToFrames(a, p)));
                    } else {
                        // Streams that are neither audio nor video have their data released and
                        // emit nothing.
                        return g.doOnNext(p -> a.releaseData(p)).ignoreElements().cast(AVFrame.class);
                    }
                });
    }

    private static boolean sameList(List<ByteBuffer> list, ByteBuffer nextRecord) {
        if (list.isEmpty()) {
            return true;
        }
        ByteBuffer last = TSDemuxer.lastElement(list);
        short lastIdx = packetIndex(last);
        short idx = packetIndex(nextRecord);

        int lastType = header(last) >> 24;
        int type = header(nextRecord) >> 24;

        return lastIdx < idx && isSameList(lastType, type);
    }

    @Nonnull
    private static Func1<ByteBuffer, Boolean> releaseUnknown(Allocator a) {
        // Keeps records whose header's top four bits are 4 or 8 and releases the rest to the
        // allocator; >>> avoids sign extension, so a header starting 0x8 gives 8, not a negative
        // value.
        return list -> {

            int header = header(list);
            int type = header >>> 28;
            boolean known = type == 4 || type == 8;
            if (!known) {
                log.trace("released unknown packet {}", Integer.toHexString(header));
                a.release(list);
            }
            return known;
        };
    }

    /**
     * Consumes the 12 header bytes and limits the buffer to the payload in place, e.g. position 0
     * with length 376 ends at position 12, limit 388, which holds two TS packets.
     */
    public static ByteBuffer payload(ByteBuffer buf) {
        buf.getInt();
        buf.getInt();
        buf.getShort();
        short len = buf.getShort();
        buf.limit(buf.position() + len);
        return buf;
    }

    static boolean isSameList(int lastType, int type) {
        int last = lastType & 0xf;
        int next = type & 0xf;
        // audio and end-of-frame records close the current list
        switch (last) {
            case I:
                return next == I || next == END_I;
            case P:
                return next == P || next == END_P || next == END_P2;
            case A:
            case END_I:
            case END_P:
            case END_P2:
                return false;
            // Any other last type lets every next type join.
            default:
                return true;
        }
    }

}
