package com.vg.android;

/**
 * Usec<T> with value at micro-sec
 */
public class Usec<T> {
    /**
     * Microseconds. RxMic takes it from System.nanoTime, not wall-clock time.
     */
    public final long uSec;
    public final T value;

    public Usec(long uSec, T value) {
        this.uSec = uSec;
        this.value = value;
    }
}
