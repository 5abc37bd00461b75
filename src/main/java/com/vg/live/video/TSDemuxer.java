/*
 * Turns an MPEG transport stream, arriving as ByteBuffer chunks of any size, into audio and video
 * AVFrames through RxJava pipelines. Bytes are cut into 188-byte TS packets by a ring buffer.
 * Packets of elementary-stream PIDs are then gathered per PID into lists that run from one payload
 * start to the next, and each list is joined and parsed into PES packets. PES packets are split by
 * stream id: audio payloads are cut into raw AAC frames at ADTS headers, and video payloads are
 * cut into H.264 access units stored as 4-byte length-prefixed NAL units. Buffers come from and go
 * back to a shared Allocator, and stages release the inputs they have copied out of.
 */
package com.vg.live.video;

import com.carrotsearch.hppc.IntArrayDeque;
import com.carrotsearch.hppc.IntDeque;
import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.procedures.IntProcedure;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;
import com.vg.live.worker.Allocator;
import com.vg.util.Buffers;
import com.vg.util.RxUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

import kotlin.Pair;

import org.jcodec.codecs.h264.decode.SliceHeaderReader;
import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.codecs.h264.io.model.PictureParameterSet;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.io.BitReader;
import org.jcodec.common.io.NIOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;

/**
 * Static pipeline factories with no shared state of their own; the per-stream state lives in the
 * subscriber inner classes, which are created once per subscription by lift.
 */
public class TSDemuxer {
    private static final Logger log = LoggerFactory.getLogger(TSDemuxer.class);
    /**
     * Ticks per second of the MPEG 90 kHz clock that PES PTS/DTS values use; every frame built
     * here is stamped with it.
     */
    public static final long MPEGTS_TIMESCALE = 90000;
    /**
     * Accepted by psMarker as one more PES start marker, in addition to those PESPacket.psMarker
     * accepts.
     */
    private static final int GOPRO6_GPS = 508;
    private static final String VIDEO_PES = "video";
    private static final String AUDIO_PES = "audio";
    private static final String UNKNOWN_PES = "unknown";

    /**
     * The lifted subscriber emits packets as soon as bytes complete them, without waiting for
     * requests, so onBackpressureBuffer holds them until downstream asks.
     */
    public static Observable<TSPkt> tsPackets(Observable<ByteBuffer> source, Allocator allocator) {
        return source.<TSPkt>lift(s -> new TSPacketsSubscriber(s, allocator)).onBackpressureBuffer();
    }

    public static Observable<PESPacket> pesPackets(Observable<TSPkt> src, Allocator allocator) {
        // Packets of other PIDs are released inside the filter because no later stage ever sees
        // them to free them.
        return packetLists(src.filter(p -> {
            boolean es = TSPkt.isElementaryStreamPID(p.pid);
            if (!es) {
                allocator.releaseData(p);
            }
            return es;
        }))
                .onBackpressureBuffer()
                .concatMapIterable(packets -> fromTsPackets(packets, allocator))
                .onBackpressureBuffer();
    }

    /**
     * Each PES becomes one AVFrame holding the whole PES payload; splitting it into single AAC
     * frames at ADTS headers is left to adtstoasc.
     */
    public static Observable<AVFrame> audio(Observable<PESPacket> src, Allocator allocator) {
        return src.map(p -> pesToAAC(allocator, p));
    }

    /**
     * The payload is copied into a fresh allocator buffer before the PES is released at the end,
     * so the frame does not point into freed memory; a DTS of -1 marks an absent DTS and becomes
     * null.
     */
    @Nonnull
    public static AVFrame pesToAAC(Allocator allocator, PESPacket p) {
        AVFrame frame = AVFrame.Companion.audio(p.streamOffset, p.streamSize);
        frame.setTimescale(MPEGTS_TIMESCALE);
        frame.setDataOffset(0);
        frame.setDataSize(p.payload().remaining());
        frame.set_data(allocator.copy(p.payload()));
        frame.setPts(p.pts);
        frame.setDts(p.dts == -1 ? null : p.dts);
        frame.setDuration(p.duration);
        allocator.releaseData(p);
        return frame;
    }

    public static Observable<AVFrame> frames(Observable<PESPacket> packets, Allocator allocator) {
        // Packets are routed by stream id into three groups: audio, video and unknown.
        return packets
                .groupBy(p -> {
                    if (PESPacket.isAudio(p.streamId)) {
                        return AUDIO_PES;
                    }
                    if (PESPacket.isVideo(p.streamId)) {
                        return VIDEO_PES;
                    }
                    return UNKNOWN_PES;
                })
                .flatMap(g -> {
                    String key = g.getKey();
                    // Durations are computed inside one group, so audio gaps are never measured
                    // against video timestamps.
                    Observable<PESPacket> gs = setPESPacketDuration(g);
                    if (AUDIO_PES.equals(key)) {
                        return adtstoasc(
                                audio(gs, allocator), allocator
                        ).doOnNext(p -> {
                            if (p.getAdtsHeader() == null) {
                                log.error("adtstoasc @{} cant parse aac header", p.getStreamOffset());
                            }
                        });
                    } else if (VIDEO_PES.equals(key)) {
                        return AVFrameUtil.INSTANCE.populateSpsPps(video(gs, allocator));
                    }
                    log.error("unknown frame type {}", key);
                    // Packets of an unknown stream must still be released here; ignoreElements
                    // plus cast yields an AVFrame stream that emits nothing and just completes
                    // with the group.
                    return gs.doOnNext(p -> allocator.releaseData(p))
                            .ignoreElements()
                            .cast(AVFrame.class);
                })
                .onBackpressureBuffer();
    }

    /**
     * buffer(2, 1) yields sliding pairs [a,b],[b,c] and a final [c], so a packet is emitted only
     * once its successor has arrived. Its duration is the gap from its DTS (PTS if DTS is -1) to
     * the successor's, clamped at 0: DTS 3000 then 6600 gives 3600. The second packet of a pair
     * gets the same value, so the last packet keeps the previous gap, and a lone packet keeps its
     * duration unchanged.
     */
    public static Observable<PESPacket> setPESPacketDuration(Observable<PESPacket> g) {
        return g
                .buffer(2, 1)
                .map(ps -> {
                    if (ps.size() == 2) {
                        PESPacket p1 = ps.get(0);
                        PESPacket p2 = ps.get(1);

                        long t1 = p1.dts != -1 ? p1.dts : p1.pts;
                        long t2 = p2.dts != -1 ? p2.dts : p2.pts;
                        long d = Math.max(0, t2 - t1);

                        p1.duration = d;
                        p2.duration = d;
                    }
                    return ps.get(0);
                });
    }

    /**
     * Each input frame may expand into several raw AAC frames, kept in order by concatMapIterable.
     */
    public static Observable<AVFrame> adtstoasc(Observable<AVFrame> frames, Allocator allocator) {
        return frames.concatMapIterable(p -> adts2asc(p, allocator));
    }

    public static Observable<AVFrame> video(Observable<PESPacket> src, Allocator allocator) {
        return src
                .concatMapIterable(p -> pesPacketToFrames(allocator, p));
    }


    @Nonnull
    public static List<AVFrame> pesPacketToFrames(Allocator allocator, PESPacket p) {
        ByteBuffer data = p.payload();
        List<NAL> frameNals = new ArrayList<>();
        List<AVFrame> frames = new ArrayList<>(1);
        while (true) {
            ByteBuffer d = org.jcodec.codecs.h264.H264Utils.nextNALUnit(data);
            if (d == null) {
                break;
            }
            if (!d.hasRemaining()) {
                continue;
            }

            NAL nal = new NAL();
            // The first NAL byte is the NAL header; it is masked to an unsigned value before the
            // type is read from it.
            nal.type = NAL.readNal(d.get(0) & 0xff);
            nal.nalData = d;

            if (nal.type == NALUnitType.ACC_UNIT_DELIM && !frameNals.isEmpty()) {
                frames.add(makeFrame(allocator, p, frameNals));
                frameNals = new ArrayList<>();
            }

            frameNals.add(nal);
        }
        if (!frameNals.isEmpty()) {
            frames.add(makeFrame(allocator, p, frameNals));
        }
        allocator.releaseData(p);
        return frames;
    }

    @Nonnull
    private static AVFrame makeFrame(Allocator allocator, PESPacket p, List<NAL> frameNals) {
        AVFrame frame = frameFromNals(allocator, frameNals);
        frame.setStreamOffset(p.streamOffset);
        frame.setStreamSize(p.streamSize);
        frame.setPts(p.pts);
        frame.setDts(p.dts == -1 ? null : p.dts);
        frame.setDuration(p.duration);
        return frame;
    }

    // assemble full packets
    public static Observable<List<TSPkt>> packetLists(Observable<TSPkt> src) {
        // The per-PID lists are built by TSPacketListsSubscriber. No backpressure buffer is added
        // here; pesPackets adds one after this call.
        return src
                .lift(s -> new TSPacketListsSubscriber(s));
    }


    public static Observable<AVFrame> demuxFrames(Observable<ByteBuffer> byteBufferObservable, Allocator allocator) {
        // Composes the whole chain: bytes to TS packets, to PES packets, to audio and video
        // frames.
        return frames(pesPackets(tsPackets(byteBufferObservable, allocator), allocator), allocator);
    }

    public static Observable<Observable<TSPkt>> detectPtsJump(Observable<TSPkt> src, long maxPtsDiff) {
        // Uses a callback that only logs the previous and current PTS of each jump.
        return detectPtsJump(src, maxPtsDiff, p -> log.warn("PTS jump detected {}", p));
    }

    public static Observable<Observable<TSPkt>> detectPtsJump(Observable<TSPkt> src, long maxPtsDiff, Action1<Pair<Long, Long>> onPtsJump) {
        // A one-element array so the lambda can update the last seen PTS. It is created once per
        // call and shared by all PIDs, so audio and video PES timestamps are compared against each
        // other.
        long[] prev_pts = { -1 };
        // The predicate passed to splitBy is true for a packet whose PES PTS differs from the
        // previous one by more than maxPtsDiff. For example, with maxPtsDiff 90000 (one second), a
        // previous PTS of 180000 and a current PTS of 450000 give a diff of 270000, so this is a
        // jump and the callback receives (180000, 450000).
        return RxUtil.splitBy(src, p -> {
            boolean jump = false;
            try {
                if (p.payloadStart && TSPkt.isElementaryStreamPID(p.pid)) {
                    ByteBuffer cur_payload = p.payload();
                    PESPacket pp = PESPacket.readPESHeader(cur_payload, 0);

                    if (pp != null && prev_pts[0] != -1) {
                        long cur_pts = pp.pts;
                        long diff = cur_pts - prev_pts[0];
                        jump = Math.abs(diff) > maxPtsDiff;
                        if (jump) {
                            onPtsJump.call(new Pair<>(prev_pts[0], cur_pts));
                        }
                    }

                    if (pp != null) {
                        prev_pts[0] = pp.pts;
                    }
                }
            } catch (Exception e) {
                log.error("detectPtsJump unhandled error {}", e.toString(), e);
            }
            return jump;
        });
    }

    @Nonnull
    private static AVFrame frameFromNals(Allocator allocator, List<NAL> frameNals) {
        boolean key = false;
        ByteBuffer spsBuf = null, ppsBuf = null;
        SeqParameterSet sps = null;
        PictureParameterSet pps = null;
        NAL s = null, p = null, sl = null;
        for (NAL n : frameNals) {
            key |= n.type == NALUnitType.IDR_SLICE;
            if (n.type == NALUnitType.NON_IDR_SLICE) {
                sl = n;
            } else if (n.type == NALUnitType.SPS) {
                s = n;
            } else if (n.type == NALUnitType.PPS) {
                p = n;
            }
        }
        if (s != null) {
            spsBuf = s.nalData;
            // The SPS body without its one-byte NAL header is copied into an allocator buffer.
            // readSps parses that copy, and the lines after it reset position and limit so the
            // stored buffer again spans exactly the copied body.
            sps = H264Utils.readSps(
                    spsBuf = allocator.copy(Buffers.subBuffer(spsBuf, 1)),
                    allocator
            );
            spsBuf.position(0);
            spsBuf.limit(s.nalData.remaining() - 1);
        }
        if (p != null) {
            ppsBuf = p.nalData;
            // The PPS is handled the same way as the SPS above, using the body after the one-byte
            // NAL header.
            pps = H264Utils.readPps(
                    ppsBuf = allocator.copy(Buffers.subBuffer(ppsBuf, 1)),
                    allocator
            );
            ppsBuf.position(0);
            ppsBuf.limit(p.nalData.remaining() - 1);
        }
        if (!key && sl != null) {
            key = SliceHeaderReader
                    .readPart1(BitReader.createBitReader(Buffers.subBuffer(sl.nalData, 1)))
                    .sliceType.isIntra();
        }
        // Each NAL unit takes a 4-byte length field plus its bytes, so NAL units of 10 and 500
        // bytes need 518 bytes.
        int dataSize = 0;
        for (NAL n : frameNals) {
            dataSize += n.nalData.remaining() + 4;
        }
        ByteBuffer frameData = allocator.acquire(dataSize);
        for (NAL n : frameNals) {
            frameData.putInt(n.nalData.remaining());
            // put advances the NAL's own position, so the NAL views are used up by this copy.
            frameData.put(n.nalData);
        }
        if (frameData.position() != dataSize) {
            log.error("video frame data underflow frameData.position != dataSize {} != {}",
                    frameData.position(), dataSize);
        }
        frameData.flip();
        // Stream offset and size are left at 0 here; makeFrame fills them in from the PES.
        AVFrame frame = AVFrame.Companion.video(0, 0, key);
        frame.setTimescale(MPEGTS_TIMESCALE);
        frame.setSpsBuf(spsBuf);
        frame.setPpsBuf(ppsBuf);
        frame.setSps(sps);
        frame.setPps(pps);
        frame.setDataOffset(0);
        frame.setDataSize(dataSize);
        frame.set_data(frameData);
        return frame;
    }

    /**
     * The list must be non-empty and come from one PID, starting at a payload start. streamSize
     * runs from the first packet's offset to the end of the last packet's 188 bytes, so packets of
     * other PIDs in between are included: first at 0 and last at 1880 gives 2068. checkedCast
     * throws if the span exceeds int range.
     */
    public static List<PESPacket> fromTsPackets(List<TSPkt> packets, Allocator allocator) {
        int size = 0;
        long streamOffset = packets.get(0).streamOffset;
        int streamSize = Ints.checkedCast(lastElement(packets).streamOffset + 188 - streamOffset);
        for (TSPkt p : packets) {
            size += p.payloadLength;
        }
        ByteBuffer streamBuffer = allocator.acquire(size);
        for (TSPkt p : packets) {
            // Each TS packet is released right after its payload is copied. The joined buffer is
            // released after parsePes, because parsePes copies every PES payload it keeps.
            streamBuffer.put(p.payload());
            allocator.releaseData(p);
        }
        streamBuffer.flip();

        List<PESPacket> pess = parsePes(allocator, streamOffset, streamSize, streamBuffer);
        allocator.release(streamBuffer);
        return pess;
    }

    private static boolean psMarker(int i) {
        return PESPacket.psMarker(i)
                || (i == GOPRO6_GPS);

    }

    /**
     * Reads the 4-byte start code with stream id, the 16-bit length and the first flags byte, and
     * returns null for markers that are not accepted. Per the MPEG PES layout, flags whose top two
     * bits are 10 mean an MPEG-2 header; any other value is parsed as MPEG-1.
     */
    private static PESPacket readPESHeader(ByteBuffer input, long streamOffset) {
        int marker = input.getInt();
        if (!psMarker(marker)) {
            return null;
        }
        int length = 0xffff & input.getShort();
        int flags = input.get()&0xff;
        if ((flags & 0xc0) == 0x80)
            return PESPacket.mpeg2Pes(flags, length, marker, input, streamOffset);
        else
            return PESPacket.mpeg1Pes(flags, length, marker, input, streamOffset);
    }


    @Nonnull
    public static List<PESPacket> parsePes(Allocator allocator, long streamOffset, int streamSize, ByteBuffer streamBuffer) {
        int limit = streamBuffer.limit();
        List<PESPacket> pess = new ArrayList<>(1);
        PESPacket pes = null;
        // find pes packet offsets
        int e = streamBuffer.position();
        while (e < limit - 4) {
            // Only one PES packet per list is expected; a second one is logged as an error but
            // still kept.
            if (pes != null) {
                log.error("pesPackets @{} more than one frame per tspacket list", streamOffset);
            }
            if (psMarker(streamBuffer.getInt(e))) {
                try {
                    streamBuffer.position(e);
                    pes = readPESHeader(streamBuffer, streamOffset);
                    int pesEnd;
                    if (pes.payloadSize == 0) {
                        pesEnd = streamBuffer.limit();
                    } else {
                        e += 6;
                        pesEnd = e + pes.payloadSize;
                    }
                    if (streamBuffer.limit() < pesEnd) {
                        log.warn("PES packet size mismatch expected {} actual {}", pesEnd, streamBuffer.limit());
                    }
                    // A declared end beyond the data is clamped, so a truncated PES keeps the
                    // bytes it has instead of failing.
                    streamBuffer.limit(Math.min(streamBuffer.limit(), pesEnd));

                    pes._payload = allocator.copy(streamBuffer.slice());
                    // payloadSize is overwritten with the bytes actually copied, which is smaller
                    // than declared when the data was truncated.
                    pes.payloadSize = pes._payload.limit();
                    pes.payloadOffset = pes._payload.position();
                    pes.streamSize = streamSize;
                    pess.add(pes);

                    // The buffer's full limit is restored here, and again after the catch, because
                    // a failure may leave it narrowed.
                    streamBuffer.position(streamBuffer.limit());
                    streamBuffer.limit(limit);
                } catch (Exception ex) {
                    log.warn("pesPackets @{} cant parse pes packet {}", streamOffset, ex.toString());
                }
                e = PESPacket.nextPsMarkerPosition(streamBuffer);
                streamBuffer.position(e);
                streamBuffer.limit(limit);
                continue;
            }
            e++;
        }
        return pess;
    }

    /**
     * Each ADTS header is followed by two CRC bytes when protection is present (crc_abs 0), then
     * by hdr.getDataSize() raw bytes, which are copied without the header. A data size past the
     * end of the buffer is clamped. Reading stops at the first header that cannot be read. The
     * source buffer is released after all the copies are made. The source duration is then shared
     * evenly by integer division: duration 4200 over 2 frames gives PTS p and p+2100, each with
     * duration 2100, and any remainder is dropped.
     */
    public static List<AVFrame> adts2asc(AVFrame src, Allocator allocator) {
        // Throws IllegalArgumentException for a frame without a positive timescale.
        Preconditions.checkArgument(src.getTimescale() > 0, "frame timescale <= 0 %s", src);
        ByteBuffer data = src.data();
        List<AVFrame> frames = new ArrayList<>();
        for (; data.hasRemaining(); ) {
            ADTSHeader hdr = ADTSHeader.read(data);
            if (hdr == null) {
                break;
            }
            NIOUtils.skip(data, hdr.crc_abs == 0 ? 2 : 0);
            int dataStart = data.position();
            int dataLim = data.limit();
            int dataEnd = data.position() + hdr.getDataSize();
            if (data.limit() < dataEnd) {
                log.error("adts data size mismatch expected {} actual {}", data.limit(), dataEnd);
                dataEnd = data.limit();
            }
            data.limit(dataEnd);
            ByteBuffer dataSlice = allocator.copy(data);
            data.position(dataEnd);
            data.limit(dataLim);
            // The offset is the source frame's offset plus the position of the raw data in the
            // source buffer.
            AVFrame frame = AVFrame.Companion.audio(src.getStreamOffset() + dataStart, dataSlice.remaining());
            frame.setTimescale(src.getTimescale());
            frame.setAdtsHeader(hdr);
            frame.set_data(dataSlice);
            frame.setDataOffset(0);
            frame.setDataSize(dataSlice.limit());

            frame.setPts(-1);
            frame.setDuration(-1);
            frames.add(frame);
        }
        allocator.releaseData(src);
        if (!frames.isEmpty()) {
            long frameDuration = src.getDuration() / frames.size();
            long pt = src.getPts();
            for (int e = 0; e < frames.size(); e++) {
                AVFrame f = frames.get(e);
                f.setPts(pt);
                f.setDuration(frameDuration);
                pt += frameDuration;
            }
        }

        return frames;
    }

    /**
     * pkt continuity counter discontinuity detection
     */
    public static boolean discontinuity(List<TSPkt> packets) {
        // Compares each packet's 4-bit counter with the previous counter plus one, modulo 16, so
        // 15 followed by 0 passes. Returns true at the first mismatch. An empty list makes
        // it.next() throw NoSuchElementException.
        Iterator<TSPkt> it = packets.iterator();
        TSPkt prev = it.next();
        while (it.hasNext()) {
            TSPkt cur = it.next();
            int expected_cc = (prev.getContinuityCounter() + 1) & 0x0f;
            int actual_cc = cur.getContinuityCounter() & 0x0f;
            if (expected_cc != actual_cc) {
                log.error("Continuity check failed for pid {} expected {} got {}",
                        cur.pid, expected_cc, actual_cc);
                return true;
            }
            prev = cur;
        }
        return false;
    }

    /**
     * An alternative to packetLists. Packets are grouped by PID, cut into lists at payload starts
     * by RxUtil.split1, and each list is paired with the next one. A list is dropped if the next
     * list's first counter does not follow its own last counter, if it does not begin at a payload
     * start, or if it has an internal counter gap. Dropped packets are released. The last list of
     * a PID has no successor, so only its internal checks apply.
     */
    public static Observable<List<TSPkt>> packetLists2(Observable<TSPkt> src, Allocator allocator) {
        return src
                .groupBy(p -> p.pid)
                .flatMap(g -> RxUtil
                        .split1(g, p1 -> p1.payloadStart)
                        .buffer(2, 1)
                        .concatMap(ps -> {
                            List<TSPkt> p1 = ps.get(0);
                            if (ps.size() == 2) {
                                List<TSPkt> p2 = ps.get(1);
                                int expected_cc = (lastElement(p1).getContinuityCounter() + 1) & 0x0f;
                                int actual_cc = firstElement(p2).getContinuityCounter() & 0x0f;
                                if (expected_cc != actual_cc) {
                                    int pid = p1.get(0).pid;
                                    log.error("Continuity check failed for pid {} expected {} got {}",
                                            pid, expected_cc, actual_cc);

                                    log.error("skipped {} pkts: discontinuity detected in pid {}",
                                            p1.size(), pid);
                                    for (TSPkt pp : p1) {
                                        allocator.releaseData(pp);
                                    }
                                    return Observable.empty();
                                }
                            }
                            return Observable.just(p1);
                        })
                        .filter(p1 -> {
                            if (p1.isEmpty()) {
                                log.error("BUG: empty packet list");
                                return false;
                            }
                            boolean contained = false;
                            boolean b = p1.get(0).payloadStart;
                            if (!b) {
                                log.error("skipped {} pkts: no payloadStart in pid {}", p1.size(), p1.get(0).pid);
                            }
                            boolean disc = discontinuity(p1);
                            if (disc) {
                                log.error("skipped {} pkts: discontinuity detected in pid {}", p1.size(), p1.get(0).pid);
                            }
                            contained = b && !disc;
                            if (!contained) {
                                for (TSPkt pp : p1) {
                                    allocator.releaseData(pp);
                                }
                            }
                            return contained;
                        })
                );
    }

    /**
     * These helpers return null for a null or empty input instead of throwing.
     */
    public static <T> T lastElement(List<T> tsPackets) {
        return tsPackets == null || tsPackets.size() <= 0 ? null : tsPackets.get(tsPackets.size() - 1);
    }

    public static <T> T lastElement(T[] tsPackets) {
        return tsPackets == null || tsPackets.length <= 0 ? null : tsPackets[(tsPackets.length - 1)];
    }

    public static <T> T firstElement(List<T> tsPackets) {
        return tsPackets == null || tsPackets.size() <= 0 ? null : tsPackets.get(0);
    }

    /**
     * Keeps one pending list per PID in groups. order holds each PID at most once, most recently
     * appended last, and sets the order in which onCompleted flushes the leftovers.
     */
    private static class TSPacketListsSubscriber extends Subscriber<TSPkt> {

        private final Subscriber<? super List<TSPkt>> downstream;
        IntObjectMap<List<TSPkt>> groups;
        IntDeque order;

        public TSPacketListsSubscriber(Subscriber<? super List<TSPkt>> t) {
            super(t);
            downstream = t;
            groups = new IntObjectHashMap<>();
            order = new IntArrayDeque();
        }

        @Override
        public void onCompleted() {
            // Flushes every non-empty pending list, and puts an empty list in its place so a list
            // is never emitted twice.
            order.forEach((IntProcedure) p -> {
                List<TSPkt> tsPackets = groups.get(p);
                if (tsPackets != null && !tsPackets.isEmpty()) {
                    downstream.onNext(tsPackets);
                    groups.put(p, Collections.<TSPkt>emptyList());
                }
            });
            downstream.onCompleted();
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }

        @Override
        public void onNext(TSPkt t) {
            // The pending list is flushed before the packet is added, so a payload-start packet
            // always heads a fresh list.
            if (t.payloadStart) {
                output(t.pid);
            }
            addPacket(t);
        }

        private void addPacket(TSPkt p) {
            List<TSPkt> tsPackets = groups.get(p.pid);
            if (tsPackets == null) {
                tsPackets = new ArrayList<>();
                groups.put(p.pid, tsPackets);
            }
            tsPackets.add(p);
            // removeFirst drops the PID's earlier entry, so addLast moves it to the back rather
            // than duplicating it; the cost grows with the number of PIDs.
            order.removeFirst(p.pid);
            order.addLast(p.pid);
        }

        /**
         * A list is emitted when the next payload start arrives, even one whose first packet does
         * not start a payload. It is replaced, not
         * cleared, because the emitted list now belongs downstream.
         */
        private void output(int p) {
            List<TSPkt> tsPackets = groups.get(p);
            if (tsPackets != null && !tsPackets.isEmpty()) {
                downstream.onNext(tsPackets);
                groups.put(p, new ArrayList<TSPkt>());
            }
        }
    }


    /**
     * Rebuilds 188-byte TS packets from chunks of any size. streamOffset advances by 188 per
     * emitted packet only.
     */
    private static class TSPacketsSubscriber extends Subscriber<ByteBuffer> {
        private final Subscriber<? super TSPkt> downstream;
        private final Allocator allocator;
        private final AtomicLong streamOffset = new AtomicLong();
        RingBuffer tmp;

        public TSPacketsSubscriber(Subscriber<? super TSPkt> t, Allocator allocator) {
            super(t);
            downstream = t;
            this.allocator = allocator;
            tmp = new RingBuffer(188);
        }

        @Override
        public void onCompleted() {
            output(true);
            downstream.onCompleted();
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }

        @Override
        public void onNext(ByteBuffer tb) {
            // A single put copies at most up to the end of the ring array, so the loop repeats
            // until the chunk is used up and tries to emit each time 188 bytes are held.
            for (; tb.hasRemaining(); ) {
                tmp.put(tb);
                if (tmp.available == 188) {
                    output(false);
                }
            }
        }


        private void output(boolean eof) {
            // 0x47 is the TS sync byte
            if ((tmp.elements[tmp.readPos] & 0xff) != 0x47 || tmp.available < 4) {
                return;
            }
            // At end of stream, a trailing partial packet of at least 4 bytes that starts with the
            // sync byte is still emitted.
            if (eof || tmp.available == 188) {
                ByteBuffer res = tmp.toByteBuffer(allocator.acquire(tmp.available));
                int eEl = res.getInt(0);
                // Tests the transport error indicator, the top bit of the second header byte.
                boolean transport_error = (eEl & 0x00800000) != 0;
                TSPkt ll = new TSPkt();
                TSPkt.parsePacket(ll, res);
                boolean emptyPayload = ll.hasPayload() && ll.payloadLength == 0;
                // Packets with a transport error or an empty payload are released and not emitted,
                // and the ring is not reset for them.
                if (transport_error || emptyPayload) {
                    allocator.release(res);
                    return;
                }
                tmp.reset();
                ll.streamOffset = streamOffset.getAndAdd(188);
                downstream.onNext(ll);
            }
        }

    }

    /**
     * A fixed-size byte ring. available is capped at capacity, and readPos is always writePos
     * minus available, wrapped by capacity, so once full the oldest bytes are overwritten.
     */
    static class RingBuffer {
        int capacity;
        byte[] elements;
        int writePos;
        private int available;
        int readPos;

        public RingBuffer(int capacity) {
            this.capacity = capacity;
            elements = new byte[capacity];
        }

        /**
         * Writes one byte and recomputes the fill level and read position in the same way as the
         * bulk put.
         */
        void put(byte b) {
            elements[writePos++] = b;
            available = Math.min(++available, capacity);
            if (writePos >= capacity) {
                writePos = 0;
            }
            readPos = writePos - available;
            if (readPos < 0) {
                readPos += capacity;
            }
        }

        void put(ByteBuffer buf) {
            // With capacity 188, writePos 100 and 200 bytes offered, only 88 are copied and
            // writePos wraps to 0; the caller must call again for the rest.
            int len = Math.min(buf.remaining(), capacity - writePos);
            buf.get(elements, writePos, len);

            writePos += len;
            available += len;
            available = Math.min(available, capacity);
            if (writePos >= capacity) {
                writePos = 0;
            }
            readPos = writePos - available;
            if (readPos < 0) {
                readPos += capacity;
            }
        }

        /**
         * Copies the bytes in logical order, unwrapping at the array end. With readPos 150 and
         * available 188, bytes 150 to 187 come first, then 0 to 149.
         */
        private byte[] toByteArray() {
            byte[] arr = new byte[available];

            int len = Math.min(available, capacity - readPos);
            System.arraycopy(elements, readPos, arr, 0, len);
            len = available - len;
            if (len > 0) {
                System.arraycopy(elements, 0, arr, available - len, len);
            }

            return arr;
        }

        /**
         * Writes the bytes in the same unwrapped order into arr from its current position. mark
         * and reset leave arr positioned at the first copied byte, and the ring itself is not
         * consumed.
         */
        private ByteBuffer toByteBuffer(ByteBuffer arr) {
            arr.mark();
            int l = available;
            int len = Math.min(l, capacity - readPos);
            arr.put(elements, readPos, len);
            l -= len;
            if (l > 0) {
                arr.put(elements, 0, l);
            }
            arr.reset();

            return arr;
        }

        /**
         * Empties the ring so the next packet is assembled from the start of the array.
         */
        void reset() {
            writePos = 0;
            readPos = 0;
            available = 0;
        }

    }

}
