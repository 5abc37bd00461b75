// A replacement of the members of the OkSse library (not served) that the app calls.
package com.here.oksse;

import okhttp3.Request;
import okhttp3.Response;

public interface ServerSentEvent {
    Request request();

    void close();

    interface Listener {
        void onOpen(ServerSentEvent sse, Response response);

        void onMessage(ServerSentEvent sse, String id, String event, String message);

        void onComment(ServerSentEvent sse, String comment);

        /** true to take the retry time the server sent */
        boolean onRetryTime(ServerSentEvent sse, long milliseconds);

        /** true to reconnect after the failure */
        boolean onRetryError(ServerSentEvent sse, Throwable throwable, Response response);

        void onClosed(ServerSentEvent sse);

        /** the request for the reconnection, or null for the original one */
        Request onPreRetry(ServerSentEvent sse, Request originalRequest);
    }
}
