/*
 * Predicate that passes while a stream is in any active phase (live, paused, starting or
 * stopping); every other status fails.
 */
package io.live4

import rx.functions.Func1

internal object MainLiveStreamActivityOnCameraPoweredOnPreviewSub1 : Func1<UIStreamingStatus, Boolean> {
    override fun call(s: UIStreamingStatus): Boolean {
        return s == UIStreamingStatus.live
                || s == UIStreamingStatus.paused
                || s == UIStreamingStatus.starting
                || s == UIStreamingStatus.stopping
    }
}
