// Replacement of red5 1.0.10's org.red5.client.net.rtmp.RTMPClient with the red5 members the app
// calls that no red5 release has: the constructor RTMPClient(okhttp3.Dns), the static
// getRootCause(Throwable), setTimeout(long, TimeUnit), setOnMessageSentListener(PacketListener) and
// getters for the stream event dispatcher and the service provider. It keeps every member of the
// 1.0.10 class (constructor, CONNECTOR_WORKER_TIMEOUT, socketConnector, future, startConnector,
// makeDefaultConnectionParams, disconnect, setProtocol) with the same behaviour, except that:
// - the host is resolved with the given Dns (the JDK resolver when there is none);
// - the timeout set with setTimeout bounds the connect and every write (mina's write timeout);
// - exceptions that mina reports on the session go to the client's exception handler (red5 1.0.10
//   only logs them), so a write timeout or a broken connection reaches the app;
// - red5 is told to log through slf4j rather than logback (Red5LoggerFactory.setUseLogback(false));
// - red5's encoder is not let free the buffer of an audio or video event it still has to release
//   (see connectionOpened), which the app's pooled buffers (FramePoolIoAllocator) do not survive.
// Everything else (handshake, commands, streams) is red5 1.0.10's BaseRTMPClientHandler.
package org.red5.client.net.rtmp;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilterChain;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.red5.client.net.rtmp.codec.RTMPClientProtocolEncoder;
import org.red5.client.net.rtmp.codec.RTMPMinaCodecFactory;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.event.IEventDispatcher;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.RTMPMinaConnection;
import org.red5.server.net.rtmp.codec.RTMPMinaProtocolEncoder;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.message.Header;
import org.red5.server.net.rtmp.message.Packet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RTMPClient extends BaseRTMPClientHandler {

    private static final Logger log = LoggerFactory.getLogger(RTMPClient.class);

    static {
        // red5's own logger factory (used by org.red5.server.api.Red5, which every connection
        // touches) asks logback for a logger context unless told not to; the app logs through
        // slf4j with its own binding and has no logback.
        Red5LoggerFactory.setUseLogback(false);
    }

    protected static final int CONNECTOR_WORKER_TIMEOUT = 7000;

    /** The names red5's RTMPEIoFilter gives its own filter and the RTMP codec filter it adds. */
    private static final String RTMPE_FILTER = "rtmpeFilter";

    private static final String PROTOCOL_FILTER = "protocolFilter";

    private final RTMPMinaIoHandler ioHandler;

    protected SocketConnector socketConnector;

    protected ConnectFuture future;

    private IoSession session;

    /** Resolves the host in startConnector; null means the JDK resolver, as in red5. */
    private final Dns dns;

    /** Connect timeout, and also the write timeout once setTimeout was called. */
    private volatile long timeoutMillis = CONNECTOR_WORKER_TIMEOUT;

    private volatile boolean writeTimeoutSet;

    private volatile PacketListener onMessageSentListener;

    private volatile IEventDispatcher streamEventDispatcher;

    private volatile Object serviceProvider;

    public RTMPClient() {
        this(null);
    }

    public RTMPClient(Dns dns) {
        super();
        this.dns = dns;
        ioHandler = new ClientIoHandler();
        ioHandler.setHandler(this);
    }

    /**
     * The innermost cause of the given throwable (the throwable itself when it has no cause).
     */
    public static Throwable getRootCause(Throwable throwable) {
        Throwable root = throwable;
        Throwable cause;
        while ((cause = root.getCause()) != null && cause != root) {
            root = cause;
        }
        return root;
    }

    @Override
    public Map<String, Object> makeDefaultConnectionParams(String server, int port, String application) {
        Map<String, Object> params = super.makeDefaultConnectionParams(server, port, application);
        if (!params.containsKey("tcUrl")) {
            params.put("tcUrl", String.format("%s://%s:%s/%s", protocol, server, port, application));
        }
        return params;
    }

    @Override
    protected void startConnector(String server, int port) {
        startConnector(server, port, ioHandler);
    }

    /**
     * Resolves the server with the Dns and connects to it with the given mina handler, within the
     * timeout. A failure goes to handleException, as red5 does for a failed connect.
     */
    protected void startConnector(String server, int port, IoHandler handler) {
        InetSocketAddress address;
        try {
            address = resolve(server, port);
        } catch (UnknownHostException e) {
            handleException(e);
            return;
        }
        long timeout = timeoutMillis;
        socketConnector = new NioSocketConnector();
        socketConnector.setHandler(handler);
        socketConnector.setConnectTimeoutMillis(timeout);
        if (writeTimeoutSet) {
            socketConnector.getSessionConfig().setWriteTimeout(writeTimeoutSeconds(timeout));
        }
        future = socketConnector.connect(address);
        future.addListener(new IoFutureListener<ConnectFuture>() {
            @Override
            public void operationComplete(ConnectFuture connectFuture) {
                try {
                    session = connectFuture.getSession();
                } catch (Throwable e) {
                    socketConnector.dispose(false);
                    handleException(e);
                }
            }
        });
        future.awaitUninterruptibly(timeout);
    }

    private InetSocketAddress resolve(String server, int port) throws UnknownHostException {
        if (dns == null) {
            return new InetSocketAddress(server, port);
        }
        List<InetAddress> addresses = dns.lookup(server);
        if (addresses.isEmpty()) {
            throw new UnknownHostException(server);
        }
        log.debug("{} resolved to {}", server, addresses);
        return new InetSocketAddress(addresses.get(0), port);
    }

    private static int writeTimeoutSeconds(long millis) {
        // mina counts the write timeout in whole seconds
        return (int) Math.max(1, Math.min(Integer.MAX_VALUE, (millis + 999) / 1000));
    }

    @Override
    public void setTimeout(long timeout, TimeUnit unit) {
        long millis = unit.toMillis(timeout);
        timeoutMillis = millis;
        writeTimeoutSet = true;
        SocketConnector connector = socketConnector;
        if (connector != null) {
            connector.setConnectTimeoutMillis(millis);
            connector.getSessionConfig().setWriteTimeout(writeTimeoutSeconds(millis));
        }
        IoSession current = session;
        if (current != null) {
            current.getConfig().setWriteTimeout(writeTimeoutSeconds(millis));
        }
    }

    @Override
    public void setOnMessageSentListener(PacketListener listener) {
        onMessageSentListener = listener;
    }

    @Override
    public void messageSent(RTMPConnection conn, Packet packet) {
        super.messageSent(conn, packet);
        PacketListener listener = onMessageSentListener;
        if (listener != null) {
            listener.onPacket(packet);
        }
    }

    /**
     * As red5, after swapping the RTMP codec red5 has just put on the session for one whose encoder
     * does not free an audio or video event's own buffer. red5 1.0.10's encodePacket frees the buffer
     * that encodeMessage returns (for audio and video, the event's buffer) and then releases the
     * event, which clears and frees that buffer again: with the app's pooling allocator the second
     * use throws and the packet is lost. The encoder here gives encodePacket a duplicate (a view of
     * the same bytes) to free instead.
     */
    @Override
    public void connectionOpened(RTMPConnection conn) {
        if (conn instanceof RTMPMinaConnection) {
            IoSession ioSession = ((RTMPMinaConnection) conn).getIoSession();
            IoFilterChain chain = ioSession.getFilterChain();
            if (chain.contains(PROTOCOL_FILTER)) {
                RTMPMinaCodecFactory codecs = new RTMPMinaCodecFactory();
                ((RTMPMinaProtocolEncoder) codecs.getEncoder(ioSession)).setEncoder(new ClientProtocolEncoder());
                chain.remove(PROTOCOL_FILTER);
                chain.addAfter(RTMPE_FILTER, PROTOCOL_FILTER, new ProtocolCodecFilter(codecs));
            }
        }
        super.connectionOpened(conn);
    }

    private static class ClientProtocolEncoder extends RTMPClientProtocolEncoder {
        @Override
        public IoBuffer encodeMessage(Header header, IRTMPEvent message) {
            IoBuffer data = super.encodeMessage(header, message);
            if (data != null && (message instanceof VideoData || message instanceof AudioData)) {
                return data.duplicate();
            }
            return data;
        }
    }

    @Override
    public void setStreamEventDispatcher(IEventDispatcher streamEventDispatcher) {
        this.streamEventDispatcher = streamEventDispatcher;
        super.setStreamEventDispatcher(streamEventDispatcher);
    }

    @Override
    public IEventDispatcher getStreamEventDispatcher() {
        return streamEventDispatcher;
    }

    @Override
    public void setServiceProvider(Object serviceProvider) {
        this.serviceProvider = serviceProvider;
        super.setServiceProvider(serviceProvider);
    }

    @Override
    public Object getServiceProvider() {
        return serviceProvider;
    }

    @Override
    public void disconnect() {
        if (future != null) {
            try {
                if (session != null) {
                    CloseFuture closeFuture = session.closeNow();
                    if (closeFuture.await(1000, TimeUnit.MILLISECONDS)) {
                        if (!future.isCanceled()) {
                            if (future.cancel()) {
                                log.debug("Connect future cancelled after close future");
                            }
                        }
                    }
                } else if (future.cancel()) {
                    log.debug("Connect future cancelled");
                }
            } catch (Exception e) {
                log.warn("Exception during disconnect", e);
            } finally {
                socketConnector.dispose(false);
            }
        }
        super.disconnect();
    }

    @Override
    public void setProtocol(String protocol) throws Exception {
        this.protocol = protocol;
        if ("rtmps".equals(protocol) || "rtmpt".equals(protocol) || "rtmpte".equals(protocol) || "rtmfp".equals(protocol)) {
            throw new Exception("Unsupported protocol specified, please use the correct client for the intended protocol.");
        }
    }

    /**
     * red5's mina handler, with session exceptions passed on to the client's exception handler.
     */
    protected static class ClientIoHandler extends RTMPMinaIoHandler {
        @Override
        public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
            super.exceptionCaught(session, cause);
            handler.handleException(cause);
        }
    }

}
