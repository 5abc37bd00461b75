/*
 * LRV sizing and retry constants; LRVRetryTimeout is max(1000, 2467), so 2467 ms.
 */
package io.live4.camera.gopro;

public class GoproBitrates {
    public static final long lrvExpectedBitrate = 850_000;

    public static final long sdcardWriteChunkBytes = 256 * 1024;
    private static final long lrvRetryMsec = 2467L;
    public static final long LRVRetryTimeout = Math.max(1000, lrvRetryMsec);
}
