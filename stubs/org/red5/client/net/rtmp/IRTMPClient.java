// Replacement of red5 1.0.10's org.red5.client.net.rtmp.IRTMPClient with the red5 members the app
// calls that no red5 release has: setTimeout, setOnMessageSentListener and getters for the stream
// event dispatcher and the service provider (the app assigns them with Kotlin property syntax).
// Every member of the 1.0.10 interface is kept unchanged; the additions are default methods, so
// red5's own implementations (BaseRTMPClientHandler and its subclasses) still load against it.
// RTMPClient (and so RTMPSClient) implements them; other clients throw UnsupportedOperationException.
package org.red5.client.net.rtmp;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.red5.server.api.event.IEventDispatcher;
import org.red5.server.api.service.IPendingServiceCallback;
import org.red5.server.api.so.IClientSharedObject;
import org.red5.server.messaging.IMessage;
import org.red5.server.net.rtmp.RTMPConnection;

public interface IRTMPClient {

    // ---- red5 1.0.10 members ----

    void setConnectionClosedHandler(Runnable connectionClosedHandler);

    void setExceptionHandler(ClientExceptionHandler exceptionHandler);

    void setStreamEventDispatcher(IEventDispatcher streamEventDispatcher);

    void setServiceProvider(Object serviceProvider);

    void connect(String server, int port, String application);

    void connect(String server, int port, String application, IPendingServiceCallback connectCallback);

    void connect(String server, int port, Map<String, Object> connectionParams);

    void connect(String server, int port, Map<String, Object> connectionParams, IPendingServiceCallback connectCallback);

    void connect(String server, int port, Map<String, Object> connectionParams, IPendingServiceCallback connectCallback, Object[] connectCallArguments);

    void invoke(String method, IPendingServiceCallback callback);

    void invoke(String method, Object[] params, IPendingServiceCallback callback);

    void disconnect();

    void createStream(IPendingServiceCallback callback);

    void publish(Number streamId, String name, String mode, INetStreamEventHandler handler);

    void unpublish(Number streamId);

    void publishStreamData(Number streamId, IMessage message);

    void play(Number streamId, String name, int start, int length);

    void play2(Number streamId, Map<String, ?> playOptions);

    IClientSharedObject getSharedObject(String name, boolean persistent);

    Map<String, Object> makeDefaultConnectionParams(String server, int port, String application);

    RTMPConnection getConnection();

    // ---- members the app needs that red5 does not have ----

    /**
     * Sets how long connecting may take and how long a write may stay pending before the connection
     * fails (with a ConnectException "Connection timed out" or a mina WriteTimeoutException given to
     * the exception handler).
     */
    default void setTimeout(long timeout, TimeUnit unit) {
        throw new UnsupportedOperationException(getClass().getName() + " has no setTimeout");
    }

    /**
     * Sets the listener told of each packet once it has been written to the connection.
     */
    default void setOnMessageSentListener(PacketListener listener) {
        throw new UnsupportedOperationException(getClass().getName() + " has no setOnMessageSentListener");
    }

    /**
     * The dispatcher given to setStreamEventDispatcher.
     */
    default IEventDispatcher getStreamEventDispatcher() {
        throw new UnsupportedOperationException(getClass().getName() + " has no getStreamEventDispatcher");
    }

    /**
     * The service provider given to setServiceProvider.
     */
    default Object getServiceProvider() {
        throw new UnsupportedOperationException(getClass().getName() + " has no getServiceProvider");
    }

}
