package com.vg.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import rx.functions.Func0;

/**
 * Keeps up to capacity released items for reuse. acquire never blocks: with nothing pooled it
 * creates a new item, and a release into a full pool drops the item. Thread-safe.
 */
public abstract class Pool<T> {
    private final BlockingQueue<T> items;

    public Pool(int capacity) {
        this.items = new ArrayBlockingQueue<>(Math.max(1, capacity));
    }

    protected abstract T createItem();

    public T acquire() {
        T item = items.poll();
        return item != null ? item : createItem();
    }

    public void release(T item) {
        if (item != null) {
            items.offer(item);
        }
    }

    public static <T> Pool<T> createPool(int capacity, Func0<T> factory) {
        return new Pool<T>(capacity) {
            @Override
            protected T createItem() {
                return factory.call();
            }
        };
    }
}
