/*
 * Builds an RTMPT client using an L4RTMPTCodecFactory with dropEncoded on, set before init so
 * encoders see it.
 */
package io.live4.rtmp;

import org.red5.client.net.rtmpt.RTMPTClient;

public
class L4RTMPTClient
    extends RTMPTClient
{
    public
    L4RTMPTClient()
    {
        protocol = "rtmpt";
        final L4RTMPTCodecFactory cf = new L4RTMPTCodecFactory();
        cf.setDropEncoded(true);
        codecFactory = cf;
        codecFactory.init();
    }
}
