/*
 * Predicate over a recording status and streaming status pair that passes when recording status is
 * na, or the stream is starting, stopping or paused.
 */
package io.live4

import io.live4.core.RecordingStatus

import kotlin.Pair

import rx.functions.Func1

internal object MainLiveStreamActivityListenToRecStreamStatuses7 : Func1<Pair<RecordingStatus, UIStreamingStatus>, Boolean> {
    override fun call(p: Pair<RecordingStatus, UIStreamingStatus>): Boolean {
        val recS = p.first
        val s = p.second
        // Live is not in this list, so a live stream passes only when recording status is na.
        return recS == RecordingStatus.na
                || s == UIStreamingStatus.starting
                || s == UIStreamingStatus.stopping
                || s == UIStreamingStatus.paused
    }
}
