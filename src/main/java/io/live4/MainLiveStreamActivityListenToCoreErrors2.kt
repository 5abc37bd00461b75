/*
 * Logs each error from the camera core stream at error level, together with its stack trace.
 */
package io.live4

import rx.functions.Action1

internal object MainLiveStreamActivityListenToCoreErrors2 : Action1<Throwable> {
    override fun call(e: Throwable) {
        log.error("camCore.errors $e", e)
    }
}
