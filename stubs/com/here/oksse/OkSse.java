// A replacement of the members of the OkSse library (not served) that the app calls, handing the
// event-stream work on to OkHttp's served okhttp-sse.
package com.here.oksse;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

public class OkSse {
    private final OkHttpClient client;

    public OkSse() {
        this(new OkHttpClient.Builder().readTimeout(0, TimeUnit.SECONDS).build());
    }

    public OkSse(OkHttpClient client) {
        this.client = client;
    }

    public ServerSentEvent newServerSentEvent(Request request, ServerSentEvent.Listener listener) {
        return new Connection(request, listener);
    }

    private final class Connection extends EventSourceListener implements ServerSentEvent {
        private final ServerSentEvent.Listener listener;
        private volatile Request request;
        private volatile EventSource source;
        private volatile boolean closed;

        Connection(Request request, ServerSentEvent.Listener listener) {
            this.request = request;
            this.listener = listener;
            source = EventSources.createFactory(client).newEventSource(request, this);
        }

        @Override
        public Request request() {
            return request;
        }

        @Override
        public void close() {
            closed = true;
            source.cancel();
        }

        @Override
        public void onOpen(EventSource eventSource, Response response) {
            listener.onOpen(this, response);
        }

        @Override
        public void onEvent(EventSource eventSource, String id, String type, String data) {
            listener.onMessage(this, id, type, data);
        }

        @Override
        public void onClosed(EventSource eventSource) {
            listener.onClosed(this);
        }

        @Override
        public void onFailure(EventSource eventSource, Throwable t, Response response) {
            if (closed) {
                return;
            }
            // Unlike OkSse, which waits its reconnect time (three seconds unless the stream's
            // retry field changes it) before reconnecting, this opens the new connection at once
            // from the failure callback.
            if (listener.onRetryError(this, t, response)) {
                Request retry = listener.onPreRetry(this, request);
                request = retry != null ? retry : request;
                source = EventSources.createFactory(client).newEventSource(request, this);
            } else {
                listener.onClosed(this);
            }
        }
    }
}
