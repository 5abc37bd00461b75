/*
 * Hands out pooled buffers whose capacity is the requested size rounded up to a power of two, with
 * position 0 and limit at the requested size, so callers see exactly the bytes they asked for. The
 * copy methods fill such a buffer and rewind it. release and the releaseData overloads return
 * buffers to the pool and replace a frame's or packet's field with RELEASED. Stats sums the
 * capacities of buffers taken and returned, so the two totals can be compared to see how many
 * bytes are still out.
 */
package com.vg.live.worker;

import com.vg.live.video.AVFrame;
import com.vg.live.video.PESPacket;
import com.vg.live.video.TSPkt;
import com.vg.util.MappedByteBufferPool;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Allocator backed by a MappedByteBufferPool
 *
 */
public
class FramePoolAllocator implements Allocator
{
    private final MappedByteBufferPool   pool  = new MappedByteBufferPool(1024);
    private final Stats                  stats = new Stats();

    @Override
    public
    ByteBuffer
    copy(final ByteBuffer b)
    {
        ((Buffer) b).mark();
        final int          remain    = b.remaining();
        final ByteBuffer   newBuffer = pool.acquire(nextPowerOfTwo(remain), false);
        ((Buffer) newBuffer).position(0);
        ((Buffer) newBuffer).limit(remain);
        stats.acquired.addAndGet(newBuffer.capacity());
        // Consumes the source's remaining bytes; the mark taken above lets reset restore the
        // source's position, so the caller's buffer is left as it was.
        newBuffer.put(b);
        ((Buffer) b).reset();
        ((Buffer) newBuffer).position(0);
        return newBuffer;
    }

    @Override
    public ByteBuffer
    acquire(final int growTo)
    {
        final ByteBuffer      newBuffer = pool.acquire(nextPowerOfTwo(growTo), false);
        ((Buffer) newBuffer).position(0);
        ((Buffer) newBuffer).limit(growTo);
        stats.acquired.addAndGet(newBuffer.capacity());
        return newBuffer;
    }

    @Override
    public void
    release(final ByteBuffer v)
    {
        pool.release(v);
        stats.released.addAndGet(v.capacity());
    }

    @Override
    public void
    releaseData(final AVFrame frame)
    {
        // Frames are shared by reference count: only the call that brings the count to zero
        // returns the buffer, and a call that drives it below zero throws. For example, a count of
        // 2 needs two calls, where the first leaves 1 and the second frees the buffer.
        final int   refcnt = frame.getRefCount().decrementAndGet();
        if(refcnt == 0)
        {
            // Skips frames whose data is already the RELEASED marker, so the marker itself never
            // goes into the pool.
            if(frame.get_data() != RELEASED)
            {
                pool.release(frame.get_data());
                stats.released.addAndGet(frame.get_data().capacity());
                frame.set_data(RELEASED);
            }
        }
        else if(refcnt < 0)
            throw new IllegalStateException("over releasing (refcnt=" + refcnt + ") frame " + frame);
    }

    @Override
    public void
    releaseData(final TSPkt pkt)
    {
        pool.release(pkt._data);
        stats.released.addAndGet(pkt._data.capacity());
        pkt._data = RELEASED;
    }

    @Override
    public void
    releaseData(final PESPacket pkt)
    {
        pool.release(pkt._payload);
        stats.released.addAndGet(pkt._payload.capacity());
        pkt._payload = RELEASED;
    }

    public
    static
    class Stats
    {
        public final AtomicLong acquired = new AtomicLong();
        public final AtomicLong released = new AtomicLong();

        @Override
        public String
        toString()
        {
            return "Stats [acquired=" + acquired + ", released=" + released + "]";
        }
    }

    @Override
    public ByteBuffer copy(final byte[] bb, final int off, final int len)
    {
        final ByteBuffer newBuffer = pool.acquire(nextPowerOfTwo(len), false);
        ((Buffer) newBuffer).position(0);
        ((Buffer) newBuffer).limit(len);
        stats.acquired.addAndGet(newBuffer.capacity());
        newBuffer.put(bb, off, len);
        ((Buffer) newBuffer).position(0);
        return newBuffer;
    }

    /**
     * Rounds up to the next power of two.
     *
     */
    public static
    int
    nextPowerOfTwo(int v)
    {
        // Decrementing first keeps exact powers unchanged: 1000 becomes 999, the shifts spread its
        // top bit down to give 1023, and the increment gives 1024, while 1024 stays 1024. An input
        // of 0 gives 0.
        v--;
        v |= v >> 1;
        v |= v >> 2;
        v |= v >> 4;
        v |= v >> 8;
        v |= v >> 16;
        return ++v;
    }
}
