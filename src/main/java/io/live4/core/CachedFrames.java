/*
 * Decouples a producer of media frames from a consumer through a bounded queue of Rx
 * notifications, so frames, errors and completion pass through in order. cacheFrames subscribes to
 * the source, materializes each event and inserts it on a new thread. remainingFrames takes events
 * off the queue on another new thread and dematerializes them back into a frame stream. Both sides
 * update shared atomic totals of queued bytes and of buffered audio and video duration, adding on
 * insert and subtracting on removal. When the queue is full a new frame is discarded and handed to
 * the drop callback, while a terminal event evicts the oldest entry instead.
 */
package io.live4.core;

import com.google.common.base.Preconditions;
import com.vg.live.video.AVFrame;
import com.vg.util.SentryUtil;
import com.vg.util.TimeUtil;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.jcodec.common.model.RationalLarge;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Notification;
import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.observables.SyncOnSubscribe;
import rx.schedulers.Schedulers;

/**
 * Buffers media frame events in a bounded in-memory queue.
 */
public class CachedFrames {

    private static final int CACHE_SECONDS = 5*60;

    private static final int CACHE_FRAMES = 22800;

    private static final boolean dropOldest = false;
    private static final Logger log = LoggerFactory.getLogger(CachedFrames.class);
    /**
     * Capacity is fixed at CACHE_FRAMES entries, and terminal notifications take a slot just like
     * frames; offer fails once the queue is full.
     */
    private final BlockingQueue<Notification<AVFrame>> q = new ArrayBlockingQueue<>(CACHE_FRAMES);
    /**
     * Buffered duration kept as an exact fraction, summed from each frame's duration over its own
     * timescale; starts at zero.
     */
    private final AtomicReference<RationalLarge> videoTime = new AtomicReference<>(new RationalLarge(0,1));
    private final AtomicReference<RationalLarge> audioTime = new AtomicReference<>(new RationalLarge(0,1));
    /**
     * Sum of getDataSize over the frames currently queued, in bytes.
     */
    private final AtomicInteger totalQueuedBytes = new AtomicInteger();
    /**
     * Running count of discarded frames, used here only to throttle warnings to every 100th drop.
     */
    private final AtomicInteger droppedFrames = new AtomicInteger();
    /**
     * Receives each discarded frame, whether it is a rejected new frame or an evicted oldest one.
     */
    private final Action1<AVFrame> onDrop;

    // frames taken from the queue on a dedicated thread
    private final Observable<AVFrame> remainingFrames;

    CachedFrames(@Nonnull Action1<AVFrame> onDrop) {
        this.onDrop = onDrop;
        // Nothing is taken until someone subscribes; each subscriber gets its own taker thread,
        // and all of them compete for the same queue.
        this.remainingFrames = wrapBlockingQueue(q)
                .<AVFrame>dematerialize()
                .doOnNext(frame -> {
                    // Counters are lowered before the frame goes downstream, so the totals reflect
                    // only what is still waiting.
                    onFrameRemoved(frame);
                    final int qSize = q.size();
                    // Logs at each nonzero multiple of 100 remaining events, e.g. 300, and not
                    // when the queue has just become empty.
                    if(qSize != 0 && ((qSize%100) == 0)) {
                        final RationalLarge vt = videoTime.get();
                        final RationalLarge at = audioTime.get();
                        final String audioTimeStr = TimeUtil.hmsms(TimeUtil.convertTimescale(at.getNum(), at.getDen(), 1000));
                        final String videoTimeStr = TimeUtil.hmsms(TimeUtil.convertTimescale(vt.getNum(), vt.getDen(), 1000));
                        log.debug("{} frames {} A {} V {}", qSize, FileUtils.byteCountToDisplaySize(totalQueuedBytes.get()), audioTimeStr, videoTimeStr);
                    }
                });
    }

    private void onFrameAdded(AVFrame frame) {
        totalQueuedBytes.addAndGet(frame.getDataSize());
        // A frame of 1024 units at timescale 48000 adds 1024/48000 of a second to the matching
        // total.
        final RationalLarge duration = new RationalLarge(frame.getDuration(), frame.getTimescale());
        // Frames that are neither audio nor video still count toward bytes but not toward either
        // time.
        if(frame.isAudio()) {
            addTime(audioTime, duration);
        }
        else if(frame.isVideo()) {
            addTime(videoTime, duration);
        }
    }

    private void onFrameRemoved(AVFrame frame) {
        totalQueuedBytes.addAndGet(-frame.getDataSize());
        // Negating the duration lets the same addTime subtract it.
        final RationalLarge duration = new RationalLarge(-frame.getDuration(), frame.getTimescale());
        if(frame.isAudio()) {
            addTime(audioTime, duration);
        }
        else if(frame.isVideo()) {
            addTime(videoTime, duration);
        }
    }

    /**
     * Lock-free add: reads the current value, computes the sum and retries if another thread
     * replaced the value in between. The inserting and taking threads both update these
     * references, so a plain set could lose an update.
     */
    private void addTime(AtomicReference<RationalLarge> availableTime, RationalLarge tm) {
        while(true) {
            RationalLarge current = availableTime.get();
            final RationalLarge res = current.plus(tm);
            if(!availableTime.compareAndSet(current, res)) {
                continue;
            }
            return;
        }
    }

    /**
     * Returns the source subscription; unsubscribing stops further inserts but leaves already
     * queued events for remainingFrames.
     */
    Subscription cacheFrames(Observable<AVFrame> mediaFrameEvents) {
        return mediaFrameEvents
                .doOnUnsubscribe(() -> log.debug("cacheFrames unsubscribed"))
                .materialize() // wrap OnNext, OnError and OnCompleted events into Notification objects
                .observeOn(Schedulers.newThread())
                .subscribe(event -> {
                    forceInsert(event);
                    final int qSize = q.size();
                    if (qSize != 0 && ((qSize % 100) == 0)) {
                        final RationalLarge vt = videoTime.get();
                        final RationalLarge at = audioTime.get();
                        final String audioTimeStr = TimeUtil.hmsms(TimeUtil.convertTimescale(at.getNum(), at.getDen(), 1000));
                        final String videoTimeStr = TimeUtil.hmsms(TimeUtil.convertTimescale(vt.getNum(), vt.getDen(), 1000));
                        log.debug("{} frames {} A {} V {}", qSize,
                                FileUtils.byteCountToDisplaySize(totalQueuedBytes.get()), audioTimeStr, videoTimeStr);
                    }
                }, SentryUtil.logSentryError("cacheFrames", log));
    }

    /**
     * Handles three cases: there is room; the queue is full and the event is a frame, so the new
     * frame is dropped; or the queue is full and the event is a terminal one, so the oldest entry
     * is evicted to make sure the error or completion still reaches the consumer.
     */
    private void forceInsert(Notification<AVFrame> event) {
        if(q.offer(event)) {
            if(event.isOnNext()) {
                // Totals are raised only after a successful offer, so rejected frames never touch
                // them.
                onFrameAdded(event.getValue());
            }
            return;
        }
        if(event.isOnNext()) { // dropping newest frame
            final int dropped = droppedFrames.incrementAndGet();
            onDrop.call(event.getValue());
            if (dropped % 100 == 0) {
                log.warn("dropped frames {}", dropped);
            }
            return;
        }
        // terminal events are never dropped: the oldest event makes room for them
        final Notification<AVFrame> oldest = q.poll();
        // An evicted frame is counted as dropped and its bytes and duration are subtracted; an
        // evicted terminal event is just discarded.
        if(oldest.isOnNext()) {
            final int dropped = droppedFrames.incrementAndGet();
            if (dropped % 100 == 0) {
                log.warn("dropped frames {}", dropped);
            }
            final AVFrame frame = oldest.getValue();
            onFrameRemoved(frame);
            onDrop.call(frame);
        }
        // The poll freed one slot, so this offer is expected to succeed; otherwise checkState
        // throws IllegalStateException.
        Preconditions.checkState(q.offer(event), "BUG: cant insert frame event %s after removing oldest event from q %s", event, oldest);
        if(event.isOnNext()) {
            onFrameAdded(event.getValue());
        }
    }

    Observable<AVFrame> remainingFrames() {
        return remainingFrames;
    }

    /**
     * Turns a blocking take into a pull-based Observable: on each request SyncOnSubscribe calls
     * the lambda, which blocks until an event is available and emits it, with the blocking done on
     * a new thread. An interrupt restores the thread's flag and completes the stream.
     */
    private static <T> Observable<T> wrapBlockingQueue(final BlockingQueue<T> q) {
        return Observable.create(SyncOnSubscribe.<T>createStateless(out -> {
            try {
                out.onNext(q.take());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                out.onCompleted();
            }
        })).subscribeOn(Schedulers.newThread());
    }

    /**
     * Snapshot of buffered video duration; it can change as soon as it is read.
     */
    @Nonnull
    public RationalLarge getVideoTime() {
        return videoTime.get();
    }
}
