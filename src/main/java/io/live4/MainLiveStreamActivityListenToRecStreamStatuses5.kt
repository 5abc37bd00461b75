/*
 * Filter predicate that passes a streaming status only while the stream is starting, live or
 * paused; every other status fails.
 */
package io.live4

import rx.functions.Func1

internal object MainLiveStreamActivityListenToRecStreamStatuses5 : Func1<UIStreamingStatus, Boolean> {
    override fun call(s: UIStreamingStatus): Boolean {
        return s == UIStreamingStatus.starting || s == UIStreamingStatus.live || s == UIStreamingStatus.paused
    }
}
