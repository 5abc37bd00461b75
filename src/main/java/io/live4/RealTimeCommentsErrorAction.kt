/*
 * Logs SSE errors for real-time comments, distinguishing errors caused by cellular being off.
 */
package io.live4

import io.live4.rtmp.isCellularOff

import rx.functions.Action1

class RealTimeCommentsErrorAction(private val sseUrl: String) : Action1<Throwable?> {
    override fun call(e: Throwable?) {
        // A null error throws at the !! before anything is logged.
        if (isCellularOff(e!!)) {
            log.error("SSE error - cellular off: {}", e.message)
        } else {
            // Other errors log the SSE URL and pass the throwable itself.
            log.error("SSE error {}", sseUrl, e)
        }
    }
}
