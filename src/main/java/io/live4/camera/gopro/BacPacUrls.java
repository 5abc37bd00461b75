/*
 * Reads the camera address and UDP port from system properties at class load and builds the bacpac
 * command URLs, which pass the password as the t query parameter.
 */
package io.live4.camera.gopro;

import com.google.common.net.InetAddresses;
import com.vg.util.Utils;

import java.net.InetAddress;

public class BacPacUrls {
    /** The setting live4.gopro.host points the drivers at another address (a stand-in on loopback). */
    public static final String CameraAddress = System.getProperty("live4.gopro.host", "10.5.5.9");
    /**
     * Guava's forString accepts only IP literals, so a hostname in the property makes class
     * initialization fail; these bytes feed the int and InetAddress forms below.
     */
    public static final byte[] CameraAddressBytes = InetAddresses.forString(CameraAddress).getAddress();
    /** The camera's UDP preview port, setting live4.gopro.udpPort. */
    public static final int CameraUdpPort = Integer.getInteger("live4.gopro.udpPort", 8554);
    public static final int CameraAddressInt = Utils.toIPInt(CameraAddressBytes);
    public static final InetAddress CameraInetAddress = Utils.toInetAddress(CameraAddressInt);

    public static final String BacpacGetInformation = "bacpac/cv";
    public static final String BacpacSetPower = "bacpac/PW";
    public static final String BacpacGetStatus = "bacpac/se";

    /**
     * URL-encoded single-byte values sent as the p parameter of setPower.
     */
    public static final String ValuePowerOn = "%01";
    public static final String ValuePowerOff = "%00";

    public static final String BacpacGetPassword = "bacpac/sd";
    public static final String GetPassword = "http://" + CameraAddress + "/" + BacpacGetPassword;

    public static String getStatus(String passwd) {
        return "http://" + CameraAddress + "/" + BacPacUrls.BacpacGetStatus + "?t=" + passwd;
    }

    public static String setPower(String passwd, boolean value) {
        return "http://" + CameraAddress + "/" + BacPacUrls.BacpacSetPower + "?t=" + passwd + "&p=" + (value ? ValuePowerOn : ValuePowerOff);
    }
}
