package com.vg.util;

import java.util.ArrayDeque;

import rx.functions.Action1;

/**
 * A bounded FIFO that never rejects: offering to a full queue evicts the oldest item and hands it
 * to onDrop (called outside the lock). Thread-safe.
 */
public class RingQueue<T> {
    private final ArrayDeque<T> queue;
    private final int capacity;
    private final Action1<T> onDrop;

    public RingQueue(int capacity, Action1<T> onDrop) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be positive: " + capacity);
        }
        this.capacity = capacity;
        this.queue = new ArrayDeque<>(capacity);
        this.onDrop = onDrop;
    }

    public void offer(T item) {
        T dropped = null;
        synchronized (this) {
            if (queue.size() >= capacity) {
                dropped = queue.pollFirst();
            }
            queue.addLast(item);
        }
        if (dropped != null && onDrop != null) {
            onDrop.call(dropped);
        }
    }

    /**
     * The oldest item, or null when empty.
     */
    public synchronized T poll() {
        return queue.pollFirst();
    }
}
