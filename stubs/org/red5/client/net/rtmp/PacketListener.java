// Part of the replacement of the red5 members the app calls that no red5 release has: a listener,
// set with IRTMPClient.setOnMessageSentListener, told of each packet once it has been written.
package org.red5.client.net.rtmp;

import org.red5.server.net.rtmp.message.Packet;

/**
 * Told of each packet once the connection has written it (red5's messageSent).
 */
public interface PacketListener {

    void onPacket(Packet packet);

}
