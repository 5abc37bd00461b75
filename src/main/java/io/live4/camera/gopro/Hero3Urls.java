/*
 * Builds the camera/... command URLs for CameraAddress, passing the password as t and a command
 * value as p. Numeric values go through the format pattern %%%02x, which emits a literal percent
 * and then at least two lowercase hex digits, so value 10 becomes %0a. The media list and HLS
 * playlist are served on port 8080.
 */
package io.live4.camera.gopro;

import static io.live4.camera.gopro.BacPacUrls.CameraAddress;
import static java.lang.String.format;

import io.live4.camera.VideoStandard;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Hero3Urls {

    private static final Logger log = LoggerFactory.getLogger(Hero3Urls.class);

    public static final String GetMediaList = "http://" + CameraAddress + ":8080/gp/gpMediaList";

    public static final String GetCameraVersion = "http://" + CameraAddress + "/camera/cv";

    public static String getStatus(String passwd) {
        return "http://" + CameraAddress + "/camera/sx?t=" + passwd;
    }

    public static String setMode(String passwd, int value) {
        // Values above 255 yield more than two hex digits, e.g. 256 gives %100.
        return format("http://" + CameraAddress + "/camera/CM?t=%s&p=%%%02x", passwd, value);
    }

    public static String startRecord(String passwd) {
        return "http://" + CameraAddress + "/camera/SH?t=" + passwd + "&p=" + GPHero3CameraValueRecordOn;
    }

    public static String stopRecord(String passwd) {
        return "http://" + CameraAddress + "/camera/SH?t=" + passwd + "&p=" + GPHero3CameraValueRecordOff;
    }

    /**
     * Reuses the preview-off value, so p=%00 goes to the PT command.
     */
    public static String disableProtune(String passwd) {
        return "http://" + CameraAddress + "/camera/PT?t=" + passwd + "&p=" + GPHero3CameraValuePreviewOff;
    }

    public static String deleteLastFile(String passwd) {
        return "http://" + CameraAddress + "/camera/DL?t=" + passwd;
    }

    public static String deleteAllFiles(String passwd) {
        return "http://" + CameraAddress + "/camera/DA?t=" + passwd;
    }

    /**
     * Rounds up to the next whole second, e.g. 1500 ms becomes 2000 while 3000 stays, then splits
     * it in the default time zone. The year is taken minus 2000 and the month made 1-based, and
     * each field is encoded as one %xx byte, e.g. month 12 as %0c.
     */
    public static String setTime(String passwd, long value) {
        Calendar c = Calendar.getInstance();
        long l = (long) (Math.ceil(value / 1000.0) * 1000);
        c.setTimeInMillis(l);
        int year = c.get(Calendar.YEAR) - 2000;
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        log.trace("setTime {}:{}:{}", hour, minute, second);
        return format("http://" + CameraAddress + "/camera/TM?t=%s&p=%%%02x%%%02x%%%02x%%%02x%%%02x%%%02x",
                passwd, year, month, day, hour, minute, second);
    }

    private static final String Hero3CameraCommandCameraSetPreview = "camera/PV";
    private static final String Hero3CameraValuePreviewOn = "%02";
    private static final String Hero3CameraValuePreviewOff = "%00";

    /**
     * The preset value goes in through %s, so its own percent sign is not read as a format
     * specifier.
     */
    public static String previewUrl(String passwd, boolean enable) {
        return format("http://" + CameraAddress + "/" + Hero3CameraCommandCameraSetPreview +
                "?t=%s&p=%s", passwd, enable ? Hero3CameraValuePreviewOn : Hero3CameraValuePreviewOff);
    }

    public static final String HLS_URL = "http://" + CameraAddress + ":8080/live/amba.m3u8";


    public static final String GPHero3CameraValueRecordOn = "%01";
    public static final String GPHero3CameraValueRecordOff = "%00";
    public static final String GPHero3CameraValuePreviewOn = "%02";
    public static final String GPHero3CameraValuePreviewOff = "%00";

    private static final String Hero3CameraCommandCameraSetFPS = "camera/FS";
    /**
     * Same %xx byte encoding as setMode; 30 is sent as %1e.
     */
    public static String setFpsUrl(String passwd, int value) {
        return format("http://" + CameraAddress + "/" + Hero3CameraCommandCameraSetFPS +
                "?t=%s&p=%%%02x", passwd, value);
    }

    private static final String Hero3CameraCommandCameraSetVideoResolution = "camera/VV";
    public static String setVidResUrl(String passwd, int value) {
        return format("http://" + CameraAddress + "/" + Hero3CameraCommandCameraSetVideoResolution +
                "?t=%s&p=%%%02x", passwd, value);
    }

    public static String getTime(String passwd) {
        return "http://" + CameraAddress + "/camera/tm?t=" + passwd;
    }

    /**
     * The %% in the concatenated pattern reduces to one percent, so only passwd fills a specifier.
     */
    public static String setVideoStandardUrl(String passwd, VideoStandard standard) {
        // %00 for NTSC, %01 otherwise
        return format("http://" + CameraAddress + "/camera/VM?t=%s&p=%%" + (standard == VideoStandard.NTSC ? "00" : "01"), passwd);
    }
}
