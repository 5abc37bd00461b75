/*
 * Supplies an RTMPT decoder and one L4RTMPTProtocolEncoder per thread, each configured from this
 * factory's three fields when that thread first asks for an encoder. Setters therefore reach only
 * encoders not yet created, and init must run before either getter, since it creates the decoder
 * and the thread-local.
 */
package io.live4.rtmp;

import org.red5.server.net.rtmp.codec.RTMPProtocolDecoder;
import org.red5.server.net.rtmp.codec.RTMPProtocolEncoder;
import org.red5.server.net.rtmpt.codec.RTMPTCodecFactory;
import org.red5.server.net.rtmpt.codec.RTMPTProtocolDecoder;

public
class L4RTMPTCodecFactory
    extends RTMPTCodecFactory
{
    private org.red5.server.net.rtmpt.codec.RTMPTProtocolDecoder decoder;

    private ThreadLocal<RTMPProtocolEncoder> encoder;

    long baseTolerance = 5000;

    boolean dropLiveFuture;

    boolean dropEncoded;

    @Override
    public
    void init()
    {
        decoder = new org.red5.server.net.rtmpt.codec.RTMPTProtocolDecoder();
        // Each thread gets its own encoder, with the settings read at the moment of that thread's
        // first call.
        encoder = new ThreadLocal<RTMPProtocolEncoder>() {
            @Override
            protected
            RTMPProtocolEncoder initialValue()
            {
                L4RTMPTProtocolEncoder enc = new L4RTMPTProtocolEncoder();
                enc.setBaseTolerance(baseTolerance);
                enc.setDropLiveFuture(dropLiveFuture);
                enc.setDropEncoded(dropEncoded);
                return enc;
            }
        };

    }

    @Override
    public
    void setBaseTolerance(long baseTolerance)
    {
        this.baseTolerance = baseTolerance;
    }

    @Override
    public
    void setDropLiveFuture(boolean dropIt)
    {
        dropLiveFuture = dropIt;
    }

    /**
     * Read only by encoders created after this call.
     */
    public
    void setDropEncoded(boolean dropIt)
    {
        dropEncoded = dropIt;
    }

    @Override
    public
    RTMPProtocolDecoder getRTMPDecoder()
    {
        return decoder;
    }

    @Override
    public
    RTMPProtocolEncoder getRTMPEncoder()
    {
        return encoder.get();
    }
}
