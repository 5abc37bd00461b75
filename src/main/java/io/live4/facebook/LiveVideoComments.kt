/*
 * Streams live comments for a Facebook live video. A server-sent-events connection opens when the
 * returned Observable is subscribed, and each message is parsed as a FacebookComment and emitted.
 * Closing the event stream completes the Observable, a retry error fails it without reconnecting,
 * and unsubscribing closes the connection. buildSseUrl builds the endpoint URL from a stream id
 * and an access token.
 */
package io.live4.facebook

import com.here.oksse.OkSse
import com.here.oksse.ServerSentEvent
import io.live4.model.FacebookComment
import io.live4.parseJsonOrNull
import okhttp3.Request
import okhttp3.Response
import org.slf4j.LoggerFactory
import rx.Emitter
import rx.Observable

object LiveVideoComments {
    private val log = LoggerFactory.getLogger(LiveVideoComments::class.java)

    /**
     * Each subscription opens its own connection. Comments are buffered if the subscriber falls
     * behind.
     */
    fun liveComments(sseUrl: String): Observable<FacebookComment> =
        Observable.create<FacebookComment>(
            { emitter ->
                val request = okhttp3.Request.Builder()
                    .url(sseUrl)
                    .build()
                val sse = OkSse()

                //Create a new server-sent event
                log.debug("> SSE created")
                val serverSentEvent = sse.newServerSentEvent(request, object : ServerSentEvent.Listener {
                    override fun onOpen(sse: ServerSentEvent, response: Response) {
                        log.debug("> SSE onOpen")
                    }

                    override fun onMessage(sse: ServerSentEvent, id: String?, event: String?, message: String?) {
                        log.debug("> SSE message: {}", message)
                        // Null or unparsable messages are logged and dropped, and the stream keeps
                        // going.
                        val comment = message?.parseJsonOrNull(FacebookComment::class.java)
                        if (comment != null) {
                            emitter.onNext(comment)
                        } else
                            log.error("cant parse fb comment {}", message)
                    }

                    override fun onComment(sse: ServerSentEvent, comment: String?) {
                    }

                    // Returning false keeps the current retry interval instead of the one the
                    // server sent.
                    override fun onRetryTime(sse: ServerSentEvent, milliseconds: Long): Boolean {
                        log.debug("> SSE onRetryTime")
                        return false // True to use the new retry time received by SSE
                    }

                    // Returning false stops reconnection, and the error ends the Observable.
                    override fun onRetryError(sse: ServerSentEvent, throwable: Throwable?, response: Response?) =
                        false.also { emitter.onError(throwable) }

                    override fun onClosed(sse: ServerSentEvent) {
                        log.debug("> SSE onClosed")
                        emitter.onCompleted()
                    }

                    override fun onPreRetry(sse: ServerSentEvent, originalRequest: Request): Request? {
                        log.debug("> SSE onPreRetry")
                        return null
                    }
                })

                // Unsubscribing closes the event stream, so the connection does not outlive its
                // subscriber.
                emitter.setCancellation { serverSentEvent.close() }
            }, Emitter.BackpressureMode.BUFFER)

    /**
     * The base host comes from the "live4.facebook.streamingGraphUrl" property. The query asks for
     * up to ten comments per second with sender, time and message fields, and inserts the stream
     * id and token as given.
     */
    fun buildSseUrl(streamId: String, token: String): String =
        "${System.getProperty("live4.facebook.streamingGraphUrl", "https://streaming-graph.facebook.com")}/$streamId/live_comments?access_token=$token&comment_rate=ten_per_second&fields=from,created_time,message"
}
