/*
 * Upstream is requested without limit and every item is queued, then a BackpressureDrainManager
 * replays the queue to the child as fast as the child requests. A shared AtomicLong counts free
 * slots: assertCapacity takes one per incoming item and poll gives one back per item removed.
 * After an ERROR overflow the saturated flag makes the subscriber drop every later item and ignore
 * upstream's terminal event, because the child has already been failed.
 */
package com.vg.util;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import rx.BackpressureOverflow;
import rx.Observable;
import rx.Subscriber;
import rx.exceptions.Exceptions;
import rx.exceptions.MissingBackpressureException;
import rx.functions.Action1;
import rx.internal.operators.NotificationLite;
import rx.internal.util.BackpressureDrainManager;
import rx.subscriptions.Subscriptions;

/**
 * RxJava 1's onBackpressureBuffer(capacity, onOverflow, strategy), except that every item it does
 * not deliver goes to dropped: the evicted oldest (DROP_OLDEST), the incoming one (DROP_LATEST),
 * or, on ERROR overflow and on unsubscription, everything still buffered. Lets callers release
 * reference-counted items.
 */
public class OperatorOnBackpressureBuffer<T> implements Observable.Operator<T, T> {
    private final long maxQueueSize;
    private final Action1<T> dropped;
    private final BackpressureOverflow.Strategy strategy;

    public OperatorOnBackpressureBuffer(long maxQueueSize, Action1<T> dropped, BackpressureOverflow.Strategy strategy) {
        if (maxQueueSize <= 0) {
            throw new IllegalArgumentException("maxQueueSize must be positive: " + maxQueueSize);
        }
        this.maxQueueSize = maxQueueSize;
        this.dropped = dropped;
        this.strategy = strategy != null ? strategy : BackpressureOverflow.ON_OVERFLOW_DEFAULT;
    }

    @Override
    public Subscriber<? super T> call(Subscriber<? super T> child) {
        // Adding parent to child means unsubscribing the child also unsubscribes upstream; the
        // action added next then drops whatever is still queued.
        BufferSubscriber<T> parent = new BufferSubscriber<>(child, maxQueueSize, dropped, strategy);
        child.add(parent);
        child.add(Subscriptions.create(parent::dropAll));
        // The drain manager becomes the child's producer, so the child's requests decide when
        // queued items go out through accept.
        child.setProducer(parent.manager);
        return parent;
    }

    static final class BufferSubscriber<T> extends Subscriber<T> implements BackpressureDrainManager.BackpressureQueueCallback {
        private final Queue<Object> queue = new ConcurrentLinkedQueue<>();
        private final AtomicLong capacity;
        private final Subscriber<? super T> child;
        private final AtomicBoolean saturated = new AtomicBoolean();
        private final BackpressureDrainManager manager;
        private final Action1<T> dropped;
        private final BackpressureOverflow.Strategy strategy;

        BufferSubscriber(Subscriber<? super T> child, long capacity, Action1<T> dropped, BackpressureOverflow.Strategy strategy) {
            this.child = child;
            this.capacity = new AtomicLong(capacity);
            this.dropped = dropped;
            this.strategy = strategy;
            this.manager = new BackpressureDrainManager(this);
        }

        @Override
        public void onStart() {
            // The request is unbounded because the queue, not upstream, absorbs bursts; the size
            // limit is enforced in assertCapacity.
            request(Long.MAX_VALUE);
        }

        @Override
        public void onCompleted() {
            // Once saturated, the child has already received an error, so a second terminal event
            // is suppressed.
            if (!saturated.get()) {
                manager.terminateAndDrain();
            }
        }

        @Override
        public void onError(Throwable e) {
            if (!saturated.get()) {
                manager.terminateAndDrain(e);
            }
        }

        @Override
        public void onNext(T t) {
            // Items arriving after saturation or after the child unsubscribed are never queued, so
            // they go straight to dropped.
            if (saturated.get() || child.isUnsubscribed()) {
                drop(t);
                return;
            }
            if (!assertCapacity(t)) {
                return;
            }
            // NotificationLite wrapping lets a null item be stored in ConcurrentLinkedQueue, which
            // rejects nulls itself.
            queue.offer(NotificationLite.next(t));
            manager.drain();
        }

        @Override
        public boolean accept(Object value) {
            return NotificationLite.accept(child, value);
        }

        @Override
        public void complete(Throwable exception) {
            if (exception != null) {
                child.onError(exception);
            } else {
                child.onCompleted();
            }
        }

        @Override
        public Object peek() {
            return queue.peek();
        }

        @Override
        public Object poll() {
            // Called both by the drain manager and by eviction; each removed item frees exactly
            // one slot.
            Object value = queue.poll();
            if (value != null) {
                capacity.incrementAndGet();
            }
            return value;
        }

        /**
         * Takes one slot for t. When full, either frees a slot by evicting the oldest item or
         * drops t and returns false.
         */
        private boolean assertCapacity(T t) {
            long current;
            do {
                current = capacity.get();
                // Example: with maxQueueSize 2 and two items queued, current is 0; DROP_OLDEST
                // polls the head (counter back to 1) and drops it, then the loop rereads 1 and the
                // CAS sets it to 0.
                if (current <= 0) {
                    Object evicted;
                    try {
                        evicted = strategy.mayAttemptDrop() ? poll() : null;
                    } catch (MissingBackpressureException e) {
                        if (saturated.compareAndSet(false, true)) {
                            unsubscribe();
                            child.onError(e);
                        }
                        drop(t);
                        dropAll();
                        return false;
                    }
                    try {
                        if (evicted != null) {
                            drop(NotificationLite.<T>getValue(evicted));
                        } else {
                            drop(t);
                            return false;
                        }
                    } catch (Throwable e) {
                        Exceptions.throwIfFatal(e);
                        unsubscribe();
                        manager.terminateAndDrain(e);
                        return false;
                    }
                }
            } while (!capacity.compareAndSet(current, current - 1));
            return true;
        }

        void dropAll() {
            Object o;
            while ((o = queue.poll()) != null) {
                // Each drained item gives its slot back, keeping the counter equal to the free
                // space.
                capacity.incrementAndGet();
                drop(NotificationLite.<T>getValue(o));
            }
        }

        private void drop(T t) {
            if (dropped != null) {
                dropped.call(t);
            }
        }
    }
}
