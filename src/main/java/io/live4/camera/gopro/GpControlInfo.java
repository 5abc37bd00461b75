/*
 * Fields named after the camera-info JSON keys; model_number is the only int, and the rest are
 * strings.
 */
package io.live4.camera.gopro;

public class GpControlInfo {
    public String ap_mac;
    public String serial_number;
    public String firmware_version;
    public String ap_ssid;
    public String model_name;
    public String ap_has_default_credentials;
    public int model_number;
    public String board_type;
    public String git_sha1;
}
