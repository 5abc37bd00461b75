/*
 * Derives new encoder bitrates from streams of byte counts recorded and uploaded. Two methods
 * compare how much was uploaded with how much was recorded over sliding windows, while the
 * frame-queue variant reads how much video is cached, and each scales the latest bitrate seen up
 * or down. Output is driven by the measurement side: a new bitrate appears only when a ratio or
 * timer tick arrives after at least one bitrate value. The transformer factories wrap these for
 * use with compose.
 */
package com.vg.live;

import io.live4.core.CachedFrames;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

public class AdaptiveBitrate {
    private static final Logger log = LoggerFactory.getLogger(AdaptiveBitrate.class);

    public static Observable<Integer> bitrateChanges(
            Observable<Integer> latestBitrates,
            Observable<Long> uploaded,
            Observable<Long> recorded
    ) {
        // Sliding 5-second sums, one per second. Pairs with an empty window are filtered out after
        // the zip so the ratio below never divides by zero.
        Observable<Long> recordedPerSec = recorded
                .buffer(5, 1, TimeUnit.SECONDS)
                .map(AdaptiveBitrate::sum)
                .onBackpressureDrop();

        Observable<Long> uploadedPerSec = uploaded
                .buffer(5, 1, TimeUnit.SECONDS)
                .map(AdaptiveBitrate::sum)
                .onBackpressureDrop();

        Observable<Long> recordedTotal = recorded
                .scan(0L, (accumulatedValue, value) -> accumulatedValue + value)
                .onBackpressureDrop();
        Observable<Long> uploadedTotal = uploaded
                .scan(0L, (accumulatedValue, value) -> accumulatedValue + value)
                .onBackpressureDrop();
        return Observable.zip(
                recordedPerSec,
                uploadedPerSec,
                (rec, up) -> {
                    // An empty window on either side yields NaN, which the filter below drops
                    // instead of changing the bitrate.
                    if (rec <= 0 || up <= 0) return Double.NaN;
                    double scale = up * 1.0 / rec;
                    log.debug(
                            "{}/{} {}%",
                            FileUtils.byteCountToDisplaySize(up),
                            FileUtils.byteCountToDisplaySize(rec),
                            (int) (scale * 100));
                    return scale;
                }
        ).filter(scale -> !Double.isNaN(scale)).withLatestFrom(latestBitrates, (scale, bitrate) -> {
            // For a bitrate of 1,000,000: scale 1.0 gives 1,100,000, scale 0.5 gives 500,000, 0.3
            // is clamped to 420,000, and anything from 0.95 to 0.99 leaves it unchanged.
            if (scale > 0.99) {
                bitrate = 110 * bitrate / 100;
            } else if (scale < 0.95) {
                // scale down, clamped between 42% and 90%
                bitrate = (int) (bitrate * Math.min(0.9, Math.max(0.42, scale)));
            }
            return bitrate;
        });
    }

    /**
     * Added before scaling and removed after, so the RTMP rules act on the combined audio and
     * video rate.
     */
    private static final int audioBitRate = 64_000;

    public static Observable<Integer> bitrateChangesRtmp(
            Observable<Integer> latestBitrates,
            Observable<Long> uploaded,
            Observable<Long> recorded
    ) {
        // Shared because it feeds both the zip and the sampling of pending below, which keeps one
        // buffering window for both.
        Observable<Long> recordedPerSec = recorded.buffer(5, 1, TimeUnit.SECONDS)
                .map(AdaptiveBitrate::sum)
                .onBackpressureDrop()
                .doOnNext(s -> log.trace("recorded in last 5 sec {}KB", s / 1024))
                .share();
        Observable<Long> uploadedPerSec = uploaded
                .buffer(5, 1, TimeUnit.SECONDS)
                .map(AdaptiveBitrate::sum)
                .onBackpressureDrop()
                .doOnNext(s -> log.trace("uploaded in last 5 sec {}KB", s / 1024));

        Observable<Long> recordedTotal = recorded.scan(0L, (accumulatedValue, value) -> accumulatedValue + value);
        Observable<Long> uploadedTotal = uploaded.scan(0L, (accumulatedValue, value) -> accumulatedValue + value);

        // Bytes recorded but not yet uploaded, never negative, recomputed on each upload count and
        // taken at most once per recorded window.
        Observable<Long> pending = uploadedTotal
                .withLatestFrom(recordedTotal, (up, rec) -> {
                    long r = rec - up;
                    log.trace("pending {}", r);
                    return Math.max(0, r);
                }).sample(recordedPerSec);
        return Observable.zip(
                recordedPerSec,
                uploadedPerSec,
                pending,
                (rec, up, pen) -> {
                    // Returns zero for an empty window so the filter below skips it.
                    if (rec <= 0 || up <= 0) return 0d;
                    // Pending bytes count against the upload: 400 KB up against 500 KB recorded
                    // plus 100 KB pending gives about 0.67.
                    double scale = up * 1.0 / (rec + pen);
                    log.debug(
                            "up/(rec+pending) {} / ({} + {}) {}% ",
                            FileUtils.byteCountToDisplaySize(up),
                            FileUtils.byteCountToDisplaySize(rec),
                            FileUtils.byteCountToDisplaySize(pen),
                            (int) (scale * 100));
                    return scale;
                }
        )
                .filter(scale -> scale != 0)
                .withLatestFrom(latestBitrates, (scale, bitrateIncludeAudio) -> {
                    // Example with 500,000 video: the total is 564,000, a full scale adds 187,200
                    // to reach 751,200, and 687,200 is returned. At 1,200,000 video and scale 1.2
                    // the total of 1,264,000 rises 5% to 1,327,200; at scale 0.5 it falls only 5%.
                    bitrateIncludeAudio += audioBitRate;
                    if (scale >= 1) {
                        if (bitrateIncludeAudio < 1_000_000) {
                            bitrateIncludeAudio += 187_200;
                        } else {
                            // adjust max to 105% change
                            bitrateIncludeAudio = (int) (bitrateIncludeAudio * Math.min(scale, 1.05));
                        }
                    } else {
                        // adjust min to 95% change
                        bitrateIncludeAudio = (int) (bitrateIncludeAudio * Math.max(scale, 0.95));
                    }
                    return bitrateIncludeAudio - audioBitRate;
                });
    }

    /**
     * Treats a null window as zero; an empty window also sums to zero.
     */
    private static long sum(List<Long> longs) {
        if (longs == null) return 0;
        long sum = 0;
        for (long l : longs) sum += l;
        return sum;
    }

    @Nonnull
    public static Observable.Transformer<Integer, Integer>
    adaptiveBitrateScaler(
            Observable<Long> recorded,
            Observable<Long> uploaded
    ) {
        // Passes uploaded and recorded in the order the RTMP method expects.
        return bitrates -> bitrateChangesRtmp(bitrates, uploaded, recorded);
    }

    @Nonnull
    public static Observable.Transformer<Integer, Integer>
    frameQueueSizeScaler(CachedFrames cache) {
        return bitrates -> Observable.interval(1, TimeUnit.SECONDS)
                .map(ignore -> cache.getVideoTime())
                .withLatestFrom(bitrates, (time, bitrate) -> {
                    // Once per second, a cache level above 4.2 cuts 1,000,000 to 950,000, a level
                    // of 2.1 or less raises it to 1,050,000, and levels between leave it
                    // unchanged.
                    double scalar = time.scalar();
                    if (scalar > 4.2) {
                        // scale down to 95%
                        bitrate = (int) (bitrate * 0.95);
                    } else if (scalar > 2.1) {
                        // dont change
                    } else {
                        // scale up to 105%
                        bitrate = (int) (bitrate * 1.05);
                    }
                    return bitrate;
                });
    }
}
