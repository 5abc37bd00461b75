/*
 * Streams live reaction updates for one video over server-sent events. buildSseUrl forms the
 * endpoint, and liveReactions wraps an OkSse connection in an Observable. Each SSE message becomes
 * one parsed FacebookReactionResponse. A retry error ends the stream with an error, a close
 * completes it, and unsubscribing closes the connection.
 */
package io.live4.facebook;

import com.here.oksse.OkSse;
import com.here.oksse.ServerSentEvent;

import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Emitter;
import rx.Observable;

public class LiveVideoReactions {
    private static final Logger log = LoggerFactory.getLogger(LiveVideoReactions.class);

    /**
     * sseUrl is a full URL, such as the one from buildSseUrl. The connection opens on subscription
     * and yields one parsed response per SSE message.
     */
    public static Observable<FacebookReactionResponse> liveReactions(String sseUrl) {
        // The request is built as soon as this method is called, but nothing connects until a
        // subscriber arrives; each subscription opens its own connection.
        Request request = new Request.Builder()
                .url(sseUrl)
                .build();

        // BUFFER keeps every parsed update when the subscriber is slower than the event stream, so
        // memory grows with the backlog.
        return Observable.create(emitter -> {
            final ServerSentEvent.Listener listener = new ServerSentEvent.Listener() {
                @Override
                public void onOpen(ServerSentEvent sse, Response response) {
                    log.debug("> SSE onOpen");
                }

                @Override
                public void onMessage(ServerSentEvent sse, String id, @SuppressWarnings("unused") String event, String message) {
                    log.debug("> SSE message: {}", message);
                    // Each message must be a complete JSON object; parsing happens on the
                    // listener's callback thread before the value is emitted.
                    emitter.onNext(FacebookReactionResponse.fromJson(message));
                }

                @Override
                public void onComment(ServerSentEvent sse, String comment) {
                    // do not handle yet
                }

                @Override
                public boolean onRetryTime(ServerSentEvent sse, long milliseconds) {
                    return false;
                }

                @Override
                public boolean onRetryError(ServerSentEvent sse, Throwable throwable, Response response) {
                    // The error reaches the subscriber, and returning false tells OkSse not to
                    // reconnect, so the stream ends here.
                    emitter.onError(throwable);
                    return false;
                }

                @Override
                public void onClosed(ServerSentEvent sse) {
                    log.debug("> SSE onClosed");
                    // A server-side close becomes normal completion, so subscribers see
                    // onCompleted rather than an error.
                    emitter.onCompleted();
                }

                @Override
                public Request onPreRetry(ServerSentEvent sse, Request originalRequest) {
                    return null;
                }
            };

            // Create a new SSE client.
            OkSse okSse = new OkSse();
            log.debug("> SSE created");

            // Create a new server-sent event.
            final ServerSentEvent sse = okSse.newServerSentEvent(request, listener);

            // Unsubscribing closes the SSE connection; without this the socket would keep
            // delivering events to a dead emitter.
            emitter.setCancellation(() -> {
                sse.close();
            });

        }, Emitter.BackpressureMode.BUFFER);


    }

    public static String buildSseUrl(String id, String token) {
        // The base comes from the live4.facebook.streamingGraphUrl system property, falling back
        // to the streaming Graph host. For example, id 123 and token abc append
        // /123/live_reactions?access_token=abc&fields=reaction_stream to that base, with both
        // values inserted as given.
        return System.getProperty("live4.facebook.streamingGraphUrl", "https://streaming-graph.facebook.com") + "/" + id + "/live_reactions?access_token=" + token + "&fields=reaction_stream";
    }

}
