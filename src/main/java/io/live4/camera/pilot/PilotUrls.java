package io.live4.camera.pilot;

import com.vg.util.Utils;

import java.net.InetAddress;

import okhttp3.HttpUrl;

public class PilotUrls {
    public static final String cameraAddress = "192.168.1.254";

    public static final byte[] CameraAddressBytes = {(byte) -64, (byte) -88, (byte) 1, (byte) -2};
    public static final int CameraAddressInt = Utils.toIPInt(CameraAddressBytes);
    public static final InetAddress CameraInetAddress = Utils.toInetAddress(CameraAddressInt);

    public static final HttpUrl cameraUrl = HttpUrl.parse("http://"+ cameraAddress);
    public static final HttpUrl previewUrl = HttpUrl.parse("http://"+ cameraAddress +":8192");
}
