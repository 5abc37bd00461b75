/*
 * Produces an Rx stream by pulling PCM chunks from an AudioRecord: each request reads up to size
 * bytes into one shared array, stamps the chunk with the time taken before the read, and emits a
 * copy made by the allocator.
 */
package com.vg.android;

import android.media.AudioRecord;

import com.vg.live.worker.Allocator;

import java.nio.ByteBuffer;

import rx.Observer;
import rx.observables.SyncOnSubscribe;

public final class OnSubscribeAudioRecord
        extends SyncOnSubscribe<AudioRecord, Usec<ByteBuffer>> {
    private final AudioRecord audioRecord;
    private final int size;
    /**
     * Reused for every read, so each emitted chunk must be copied out before the next read
     * overwrites it.
     */
    private final byte[] buffer;
    private Allocator allocator;

    public OnSubscribeAudioRecord(AudioRecord audioRecord, int size, Allocator allocator) {
        this.audioRecord = audioRecord;
        this.size = size;
        buffer = new byte[size];
        this.allocator = allocator;
    }

    @Override
    protected AudioRecord generateState() {
        return audioRecord;
    }

    @Override
    protected AudioRecord next(
            AudioRecord audioRecord,
            Observer<? super Usec<ByteBuffer>> observer) {
        long ptsUs = System.nanoTime() / 1000;
        int rd = audioRecord.read(buffer, 0, size);
        // Each AudioRecord error code becomes an onError carrying the code's name; any other
        // count, including zero, is emitted as data.
        switch (rd) {
            case AudioRecord.ERROR:
                observer.onError(new IllegalStateException("ERROR"));
                return audioRecord;
            case AudioRecord.ERROR_BAD_VALUE:
                observer.onError(new IllegalStateException("ERROR_BAD_VALUE"));
                return audioRecord;
            case AudioRecord.ERROR_INVALID_OPERATION:
                observer.onError(new IllegalStateException("ERROR_INVALID_OPERATION"));
                return audioRecord;
            case AudioRecord.ERROR_DEAD_OBJECT:
                observer.onError(new IllegalStateException("ERROR_DEAD_OBJECT"));
                return audioRecord;
        }
        observer.onNext(new Usec<>(ptsUs, allocator.copy(buffer, 0, rd)));
        return audioRecord;
    }
}
