/*
 * Converts raw camera byte buffers into timestamped AVFrame objects for audio and video.
 * adts2frames stamps each ADTS audio buffer with a pts from its index times the AAC frame
 * duration. It then splits the buffer through adts2asc, which copies each ADTS payload through an
 * Allocator and spreads the parent's pts and duration evenly over the pieces. h264frames parses
 * the hex SPS and PPS once and attaches them to every video frame. It marks IDR slices as
 * keyframes and timestamps frames by their index.
 */
package io.live4.camera.pilot;

import com.google.common.base.Preconditions;
import com.vg.android.RxCodec;
import com.vg.live.video.ADTSHeader;
import com.vg.live.video.AVFrame;
import com.vg.live.video.H264Utils;
import com.vg.live.video.NAL;
import com.vg.live.worker.Allocator;
import com.vg.live.worker.SimpleAllocator;
import com.vg.util.Buffers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.codecs.h264.io.model.PictureParameterSet;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Rational;

import rx.Observable;

@Slf4j
public class PilotAutoFrames {


    /**
     * Example: the fourth buffer (index 3) gets pts 3 × AAC frame duration in the given timescale,
     * and is then split into one frame per ADTS header.
     */
    static Observable.Transformer<ByteBuffer, AVFrame> adts2frames(final int timescale) {
        return tObservable -> tObservable.zipWith(Observable.range(0, Integer.MAX_VALUE), (buf, i) -> {
                    AVFrame frame = AVFrame.Companion.audio(0L, buf.remaining());
                    frame.setTimescale(timescale);
                    // The duplicate shares the bytes but has its own position and limit, so
                    // adts2asc can move through it without disturbing the source buffer.
                    frame.set_data(buf.duplicate());
                    frame.setPts(i * RxCodec.INSTANCE.getAAC_FRAME_DURATION());
                    frame.setDuration(RxCodec.INSTANCE.getAAC_FRAME_DURATION());
                    return frame;
                })
                .concatMapIterable(frame -> adts2asc(frame, SimpleAllocator.DEFAULT_ALLOCATOR));
    }

    /**
     * A timescale of zero or less throws IllegalArgumentException. Headers are read until the
     * buffer is exhausted or ADTSHeader.read returns null, and the input frame's data is then
     * handed back to the allocator.
     */
    public static List<AVFrame> adts2asc(AVFrame frame, Allocator allocator) {
        Preconditions.checkArgument(frame.getTimescale() > 0, "frame timescale <= 0 %s", frame);
        ByteBuffer buf = frame.data();
        List<AVFrame> frames = new ArrayList<>();
        while (buf.hasRemaining()) {
            ADTSHeader h = ADTSHeader.read(buf);
            if (h == null) {
                break;
            }
            // In ADTS, a protection_absent bit of 0 means a 2-byte CRC follows the header, so it
            // is skipped to reach the payload.
            NIOUtils.skip(buf, h.crc_abs == 0 ? 2 : 0);
            // The payload start, added to the parent's stream offset so that each output frame
            // records where its bytes sit in the stream.
            int se = buf.position();
            final int end = buf.limit();

            int dataEnd = buf.position() + h.getDataSize();
            // If the declared size runs past the bytes available, the payload is truncated to what
            // remains.
            if (buf.limit() < dataEnd) {
                log.error("adts data size mismatch expected {} actual {}", buf.limit(), dataEnd);
                dataEnd = buf.limit();
            }
            // Narrowing the limit makes allocator.copy take only this payload. Position and limit
            // are then restored so the loop continues at the next header.
            buf.limit(dataEnd);
            ByteBuffer pbuf = allocator.copy(buf);
            buf.position(dataEnd);
            buf.limit(end);
            AVFrame af = AVFrame.Companion.audio(frame.getStreamOffset() + (long) se, pbuf.remaining());
            af.setTimescale(frame.getTimescale());
            af.setAdtsHeader(h);
            af.set_data(pbuf);
            af.setDataOffset(0);
            af.setDataSize(pbuf.limit());
            // These are placeholders; they are overwritten below once the number of pieces is
            // known.
            af.setPts(-1L);
            af.setDuration(-1L);
            frames.add(af);
        }
        allocator.releaseData(frame);

        if (!frames.isEmpty()) {
            // Example: a parent with duration 2048 split into 2 frames gives each duration 1024,
            // with pts p and p + 1024. Integer division drops any remainder.
            long duration = frame.getDuration() / frames.size();
            long pts = frame.getPts();
            for (int i = 0; i < frames.size(); i++) {
                AVFrame of = frames.get(i);
                of.setPts(pts);
                of.setDuration(duration);
                pts += duration;
            }
        }
        return frames;
    }

    /**
     * The timebase numerator becomes the timescale and the denominator the per-frame duration. For
     * 30/1, frame i gets pts i at timescale 30, which is i/30 seconds.
     */
    static Observable<AVFrame> h264frames(Observable<ByteBuffer> obs, String pps, String sps, Rational timebase) {
        ByteBuffer ppsBuf = Buffers.decodeHex(pps).asReadOnlyBuffer();
        ByteBuffer spsBuf = Buffers.decodeHex(sps).asReadOnlyBuffer();
        SeqParameterSet spsParam = H264Utils.readSps(spsBuf.duplicate(), SimpleAllocator.DEFAULT_ALLOCATOR);
        PictureParameterSet ppsParam = H264Utils.readPps(ppsBuf.duplicate(), SimpleAllocator.DEFAULT_ALLOCATOR);
        long timescale = timebase.getNum();
        long frameDuration = timebase.getDen();
        return obs.zipWith(Observable.range(0, Integer.MAX_VALUE), (buf, i) -> {
            // The NAL header is expected at offset 4 from the buffer position, after a 4-byte
            // prefix. Buffers shorter than 5 bytes make the absolute get throw. The mask turns the
            // signed byte into 0–255.
            NALUnitType naluType = NAL.readNal(0xff & buf.get(buf.position() + 4));
            boolean isKeyFrame = NALUnitType.IDR_SLICE.equals(naluType);
            AVFrame frame = AVFrame.Companion.video(0L, buf.remaining(), isKeyFrame);
            // The incoming buffer itself is passed, not a duplicate as in adts2frames.
            frame.set_data(buf);
            frame.setPps(ppsParam);
            frame.setPpsBuf(ppsBuf);
            frame.setSps(spsParam);
            frame.setSpsBuf(spsBuf);
            frame.setTimescale(timescale);
            frame.setPts(i * frameDuration);
            frame.setDuration(frameDuration);
            return frame;
        });
    }
}
