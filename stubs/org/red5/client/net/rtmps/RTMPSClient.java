// Replacement of red5 1.0.10's org.red5.client.net.rtmps.RTMPSClient with the red5 member the app
// calls that no red5 release has: the constructor RTMPSClient(okhttp3.Dns). It keeps every member of
// the 1.0.10 class (constructor, startConnector, setKeyStorePassword, setKeyStoreType) and its TLS
// set-up (red5's trust-all BogusSslContextFactory, SslFilter in client mode added when the session
// opens); the connect itself (Dns, timeout, exceptions to the handler) is RTMPClient's.
package org.red5.client.net.rtmps;

import javax.net.ssl.SSLContext;

import okhttp3.Dns;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.ssl.SslFilter;
import org.red5.client.net.rtmp.RTMPClient;
import org.red5.client.net.ssl.BogusSslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RTMPSClient extends RTMPClient {

    private static final Logger log = LoggerFactory.getLogger(RTMPSClient.class);

    private final RTMPSClientIoHandler ioHandler;

    private char[] password;

    private String keyStoreType = "JKS";

    public RTMPSClient() {
        this(null);
    }

    public RTMPSClient(Dns dns) {
        super(dns);
        protocol = "rtmps";
        ioHandler = new RTMPSClientIoHandler();
        ioHandler.setHandler(this);
    }

    @Override
    protected void startConnector(String server, int port) {
        startConnector(server, port, ioHandler);
    }

    public void setKeyStorePassword(String password) {
        this.password = password.toCharArray();
    }

    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    private static class RTMPSClientIoHandler extends ClientIoHandler {

        @Override
        public void sessionOpened(IoSession session) throws Exception {
            SSLContext context = BogusSslContextFactory.getInstance(false);
            SslFilter sslFilter = new SslFilter(context);
            sslFilter.setUseClientMode(true);
            session.getFilterChain().addFirst("sslFilter", sslFilter);
            super.sessionOpened(session);
        }

        @Override
        public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
            log.warn("Exception caught {}", cause.getMessage());
            if (log.isDebugEnabled()) {
                log.error("Exception detail", cause);
            }
            session.closeNow();
            handler.handleException(cause);
        }
    }

}
