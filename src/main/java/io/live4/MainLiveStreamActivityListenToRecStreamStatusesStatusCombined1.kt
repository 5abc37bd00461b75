/*
 * Combiner for two status streams that packs a recording status and a streaming status into one
 * Pair, with the recording status as first.
 */
package io.live4

import io.live4.core.RecordingStatus

import kotlin.Pair

import rx.functions.Func2

internal object MainLiveStreamActivityListenToRecStreamStatusesStatusCombined1 : Func2<RecordingStatus, UIStreamingStatus, Pair<RecordingStatus, UIStreamingStatus>> {
    override fun call(recS: RecordingStatus, s: UIStreamingStatus): Pair<RecordingStatus, UIStreamingStatus> {
        return Pair(recS, s)
    }
}
