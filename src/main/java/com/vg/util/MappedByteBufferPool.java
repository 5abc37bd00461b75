package com.vg.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

/**
 * Buffers are bucketed by capacity, which is the requested size rounded up to a multiple of
 * factor. Heap and direct buffers are kept apart. Thread-safe.
 */
public class MappedByteBufferPool {
    private final ConcurrentMap<Integer, Queue<ByteBuffer>> heap = new ConcurrentHashMap<>();
    private final ConcurrentMap<Integer, Queue<ByteBuffer>> direct = new ConcurrentHashMap<>();
    private final int factor;

    public MappedByteBufferPool(int factor) {
        if (factor <= 0) {
            throw new IllegalArgumentException("factor must be positive: " + factor);
        }
        this.factor = factor;
    }

    /**
     * Returns a cleared buffer (position 0, limit = capacity) whose capacity is at least size.
     */
    public ByteBuffer acquire(int size, boolean direct) {
        int bucket = (size + factor - 1) / factor;
        Queue<ByteBuffer> queue = buckets(direct).get(bucket);
        ByteBuffer b = queue == null ? null : queue.poll();
        if (b == null) {
            int capacity = bucket * factor;
            return direct ? ByteBuffer.allocateDirect(capacity) : ByteBuffer.allocate(capacity);
        }
        ((Buffer) b).clear();
        return b;
    }

    /**
     * Buffers that could not have come from this pool (empty, read-only, or a capacity that is not
     * a multiple of factor) are ignored.
     */
    public void release(ByteBuffer b) {
        if (b == null || b.capacity() == 0 || b.isReadOnly() || b.capacity() % factor != 0) {
            return;
        }
        int bucket = b.capacity() / factor;
        buckets(b.isDirect()).computeIfAbsent(bucket, k -> new ConcurrentLinkedQueue<>()).offer(b);
    }

    private ConcurrentMap<Integer, Queue<ByteBuffer>> buckets(boolean isDirect) {
        return isDirect ? direct : heap;
    }
}
