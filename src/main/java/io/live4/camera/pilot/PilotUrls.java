/*
 * Derives every form of the camera address from one system property at class load: raw bytes, a
 * packed int, an InetAddress, and HTTP base URLs for the default port and port 8192.
 */
package io.live4.camera.pilot;

import com.google.common.net.InetAddresses;
import com.vg.util.Utils;

import java.net.InetAddress;

import okhttp3.HttpUrl;

public class PilotUrls {
    /** The setting live4.pilot.host points the driver at another address (a stand-in on loopback). */
    public static final String cameraAddress = System.getProperty("live4.pilot.host", "192.168.1.254");

    /**
     * Guava's forString accepts only IP literals, so a hostname fails class initialization.
     */
    public static final byte[] CameraAddressBytes = InetAddresses.forString(cameraAddress).getAddress();
    public static final int CameraAddressInt = Utils.toIPInt(CameraAddressBytes);
    public static final InetAddress CameraInetAddress = Utils.toInetAddress(CameraAddressInt);

    public static final HttpUrl cameraUrl = HttpUrl.parse("http://"+ cameraAddress);
    public static final HttpUrl previewUrl = HttpUrl.parse("http://"+ cameraAddress +":8192");
}
