/*
 * Formats a duration in nanoseconds as hms text; 90,000,000,000 ns becomes 90,000 ms before
 * formatting.
 */
package io.live4

import com.vg.util.TimeUtil

import rx.functions.Func1

internal object MainLiveStreamActivitySetupLiveCounters3 : Func1<Long, String> {
    override fun call(streamNs: Long): String? {
        // Integer division truncates, so sub-millisecond remainders are dropped.
        val streamMilSec = streamNs / 1_000_000
        return TimeUtil.hms(streamMilSec)
    }
}
