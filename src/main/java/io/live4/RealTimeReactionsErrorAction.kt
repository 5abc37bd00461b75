/*
 * Logs every real-time reactions SSE error with its URL and throwable.
 */
package io.live4

import rx.functions.Action1

internal class RealTimeReactionsErrorAction(private val sseUrl: String) : Action1<Throwable?> {
    override fun call(e: Throwable?) {
        log.error("SSE error {}", sseUrl, e)
    }
}
