/*
 * Builds URLs for the gp/gpControl API on CameraAddress, and none of them takes a password.
 * Setting URLs take their numeric setting ids from a GpControlJs, so they depend on what the
 * camera reported, and the preview URLs come straight from it. macFromARPCache looks up the
 * camera's MAC in the Linux ARP table.
 */
package io.live4.camera.gopro;

import static io.live4.camera.gopro.BacPacUrls.CameraAddress;
import static java.lang.String.format;

import org.apache.commons.lang3.StringUtils;

import com.google.common.base.Charsets;
import com.vg.util.Utils;

import java.io.File;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

import rx.Observable;

public class Hero4Urls {

    public static final String GetStatus = "http://" + CameraAddress + ":8080/gp/gpControl/status";
    public static final String GetGpControl = "http://" + CameraAddress + ":8080/gp/gpControl";

    public static final String Sleep = "http://" + CameraAddress + "/gp/gpControl/command/system/sleep";
    public static final String StartRecord = "http://" + CameraAddress + "/gp/gpControl/command/shutter?p=01";
    public static final String StopRecord = "http://" + CameraAddress + "/gp/gpControl/command/shutter?p=00";

    public static String getRestartPreviewUrl(GpControlJs json) {
        return json.restartPreviewUrl();
    }

    public static String getStopPreviewUrl(GpControlJs json) {
        return json.stopPreviewUrl();
    }

    /**
     * Unlike the Hero3 version the time is not rounded; fields are read in the default time zone
     * and sent as %xx hex bytes, with 2000 subtracted from the year.
     */
    public static String setTime(long value) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(value);

        int year = c.get(Calendar.YEAR) - 2000;
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);

        return format("http://" + CameraAddress + "/gp/gpControl/command/setup/date_time?p=%%%02x%%%02x%%%02x%%%02x%%%02x%%%02x",
                year, month, day, hour, minute, second);
    }

    public static String setModeUrl(int mode, int subMode) {
        // Hex without a percent sign, e.g. mode 1 and sub-mode 10 give mode=01&sub_mode=0a.
        return format("http://" + CameraAddress + "/gp/gpControl/command/sub_mode?mode=%02x&sub_mode=%02x", mode, subMode);
    }

    public static String disableProtune(GpControlJs json) {
        // The setting id and value are written in decimal here, not hex; protune is set with the
        // literal 00.
        return format("http://" + CameraAddress + "/gp/gpControl/setting/%d/00", json.getProtuneId());
    }

    public static String setFpsUrl(GpControlJs json, int value) {
        return format("http://" + CameraAddress + "/gp/gpControl/setting/%d/%d", json.getVideoFpsId(), value);
    }

    public static String setVideoResUrl(GpControlJs json, int value) {
        return format("http://" + CameraAddress + "/gp/gpControl/setting/%d/%d", json.getVideoResolutionId(), value);
    }

    /**
     * Lowercase, colon-separated, six hex pairs; callers lowercase each token before matching.
     */
    private static final Pattern macRegex = Pattern.compile("([0-9a-f][0-9a-f]:){5}[0-9a-f][0-9a-f]");

    /**
     * Reads the file only when subscribed and keeps lines containing the camera address as a
     * substring. It splits those lines on whitespace and emits each token that matches macRegex,
     * in its original case. A read failure arrives as onError, and no matching line gives an empty
     * stream.
     */
    public static Observable<String> macFromARPCache() {
        return Observable.fromCallable(() -> FileUtils.readFileToString(new File("/proc/net/arp"), Charsets.UTF_8))
                .map(lines -> Utils.list(StringUtils.defaultString(lines).split("\n")))
                .concatMapIterable(v -> v)
                .filter(l -> l.contains(CameraAddress))
                .concatMapIterable(l -> Utils.list(l.replaceAll("\\s+", " ").split(" ")))
                .filter(m -> macRegex.matcher(m.toLowerCase()).matches());
    }

    public static String deleteAllFiles() {
        return "http://" + CameraAddress + "/gp/gpControl/command/storage/delete/all";
    }

    public static String deleteLastFile() {
        return "http://" + CameraAddress + "/gp/gpControl/command/storage/delete/last";
    }
}
