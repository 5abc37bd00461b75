/*
 * Contract for getting byte buffers of a requested size, copying bytes into fresh buffers, and
 * giving buffers back, either directly or by taking them out of frames and packets. The static
 * helper calls the releaser only for non-null items.
 */
package com.vg.live.worker;

import com.vg.live.video.AVFrame;
import com.vg.live.video.PESPacket;
import com.vg.live.video.TSPkt;

import java.nio.ByteBuffer;

import rx.functions.Action1;

public
interface Allocator
{
    /**
     * Shared zero-capacity marker that is put in place of a buffer once that buffer has been given
     * back.
     */
    public static final ByteBuffer RELEASED = ByteBuffer.allocate(0);
    public      ByteBuffer           acquire(final int growTo);
    public      ByteBuffer           copy(final ByteBuffer b);
    public      ByteBuffer           copy(final byte[] bb, final int off, final int len);
    public      void                 release(final ByteBuffer b);

    public      void                 releaseData(final AVFrame frame);
    public      void                 releaseData(final TSPkt pkt);
    public      void                 releaseData(final PESPacket pkt);

    /**
     * Hands the item to its releaser; a null item is skipped.
     */
    public static <T> void release(final T item, final Action1<T> releaser)
    {
        if(item != null)
            releaser.call(item);
    }
}
