package io.live4.camera.gopro;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import rx.functions.Action1;

/**
 * Wake-on-LAN: the magic packet (6 x 0xFF, then the MAC 16 times) sent to the camera.
 */
public class WakeOnLan {
    private static final int PORT = 9;

    public static boolean sendWakeOnLan(InetAddress address, byte[] mac, Action1<DatagramSocket> bindSocket) throws Exception {
        byte[] packet = new byte[6 + 16 * mac.length];
        for (int i = 0; i < 6; i++) {
            packet[i] = (byte) 0xff;
        }
        for (int i = 6; i < packet.length; i += mac.length) {
            System.arraycopy(mac, 0, packet, i, mac.length);
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            bindSocket.call(socket);
            socket.send(new DatagramPacket(packet, packet.length, address, PORT));
        }
        return true;
    }

    /** "aa:bb:cc:dd:ee:ff" (or with dashes) to its six bytes. */
    public static byte[] getMacBytes(String mac) {
        String[] hex = mac.split("[:\\-]");
        if (hex.length != 6) {
            throw new IllegalArgumentException("Invalid MAC address: " + mac);
        }
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(hex[i], 16);
        }
        return bytes;
    }
}
