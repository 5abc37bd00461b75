package com.vg.live.worker;

import com.vg.live.video.AVFrame;
import com.vg.live.video.PESPacket;
import com.vg.live.video.TSPkt;

import java.nio.ByteBuffer;

import rx.functions.Func1;

/** A heap allocator without pooling, and the filters that release the frames they drop. */
public class SimpleAllocator implements Allocator {
    public static final Allocator DEFAULT_ALLOCATOR = new SimpleAllocator();

    @Override
    public ByteBuffer acquire(int growTo) {
        return ByteBuffer.allocate(growTo);
    }

    @Override
    public ByteBuffer copy(ByteBuffer b) {
        ByteBuffer c = ByteBuffer.allocate(b.remaining());
        c.put(b.duplicate());
        c.flip();
        return c;
    }

    @Override
    public ByteBuffer copy(byte[] bb, int off, int len) {
        return ByteBuffer.wrap(java.util.Arrays.copyOfRange(bb, off, off + len));
    }

    @Override
    public void release(ByteBuffer b) {
    }

    @Override
    public void releaseData(AVFrame frame) {
        if (frame.getRefCount().decrementAndGet() == 0) {
            frame.set_data(RELEASED);
        }
    }

    @Override
    public void releaseData(TSPkt pkt) {
        pkt._data = RELEASED;
    }

    @Override
    public void releaseData(PESPacket pkt) {
        pkt._payload = RELEASED;
    }

    /** For skipWhile: true, with the frame released, until the first video key frame. */
    public static <T extends AVFrame> Func1<T, Boolean> releaseNotIFrame(Allocator allocator) {
        return f -> {
            boolean skip = !(f.isVideo() && f.isIFrame());
            if (skip) {
                allocator.releaseData(f);
            }
            return skip;
        };
    }

    /** Keeps video frames; the others are released and dropped. */
    public static <T extends AVFrame> Func1<T, Boolean> releaseNonVideo(Allocator allocator) {
        return f -> {
            if (!f.isVideo()) {
                allocator.releaseData(f);
            }
            return f.isVideo();
        };
    }

    /** Keeps video and audio frames; the others are released and dropped. */
    public static <T extends AVFrame> Func1<T, Boolean> releaseUnknown(Allocator allocator) {
        return f -> {
            boolean known = f.isVideo() || f.isAudio();
            if (!known) {
                allocator.releaseData(f);
            }
            return known;
        };
    }
}
