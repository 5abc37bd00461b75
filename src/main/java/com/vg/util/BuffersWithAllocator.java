package com.vg.util;

import com.vg.live.worker.Allocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import rx.Observable;
import rx.Subscriber;
import rx.exceptions.Exceptions;
import rx.observables.SyncOnSubscribe;

/**
 * Reads the stream one chunk per requested item, so it honours backpressure. Each chunk is
 * acquired from the allocator, filled with what the stream has without blocking again once some
 * bytes arrived, and emitted flipped (position 0, limit = bytes read); the subscriber owns it and
 * must release it. The stream is not closed here.
 */
public class BuffersWithAllocator implements Observable.OnSubscribe<ByteBuffer> {
    private static final int CHUNK_SIZE = 64 * 1024;

    private final InputStream in;
    private final Allocator allocator;

    public BuffersWithAllocator(InputStream in, Allocator allocator) {
        this.in = in;
        this.allocator = allocator;
    }

    @Override
    public void call(Subscriber<? super ByteBuffer> subscriber) {
        SyncOnSubscribe.<ByteBuffer>createStateless(observer -> {
            ByteBuffer buf = allocator.acquire(CHUNK_SIZE);
            int n;
            try {
                n = fill(buf);
            } catch (IOException e) {
                allocator.release(buf);
                observer.onError(e);
                return;
            }
            if (n < 0) {
                allocator.release(buf);
                observer.onCompleted();
            } else if (n == 0) {
                allocator.release(buf);
            } else {
                ((Buffer) buf).flip();
                observer.onNext(buf);
            }
        }).call(subscriber);
    }

    /**
     * Blocks for the first bytes only, then keeps reading while the stream reports more available.
     * Returns the byte count, or -1 at end of stream with nothing read.
     */
    private int fill(ByteBuffer buf) throws IOException {
        byte[] tmp = buf.hasArray() ? null : new byte[buf.remaining()];
        int total = 0;
        while (buf.hasRemaining() && (total == 0 || in.available() > 0)) {
            int n = tmp == null
                    ? in.read(buf.array(), buf.arrayOffset() + buf.position(), buf.remaining())
                    : in.read(tmp, 0, buf.remaining());
            if (n < 0) {
                return total > 0 ? total : -1;
            }
            if (tmp == null) {
                ((Buffer) buf).position(buf.position() + n);
            } else {
                buf.put(tmp, 0, n);
            }
            total += n;
        }
        return total;
    }

    /**
     * The file is opened on subscription and closed when the stream ends or is unsubscribed.
     */
    public static Observable<ByteBuffer> from(File file, Allocator allocator) {
        return Observable.using(
                () -> {
                    try {
                        return new FileInputStream(file);
                    } catch (IOException e) {
                        throw Exceptions.propagate(e);
                    }
                },
                in -> Observable.create(new BuffersWithAllocator(in, allocator)),
                in -> {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                        // nothing to do
                    }
                });
    }
}
