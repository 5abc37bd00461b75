package io.live4.camera.pilot.api;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum General implements Command {
    TAKE_PHOTO("1001"),             // Take a Photo
    RESET_TO_DEFAULTS("3011"),      // Reset to default
    GET_HW_VERSION("3012"),         // Get HW version
    FW_UPDATE("3013"),              // Firmware update
    FULL_STATUS("3014"),            // Get DV current status
    GET_FILES_LIST("3015"),         // Get file list
    RECONNECT_WIFI("3018"),         // Reconnect WiFi
    SAVE_SETTINGS("3021"),          // Save DV settings
    KICK_OFF_LAST_WIFI_USER("3023"),// Kick off the last station connected
    GET_UPDATE_FW_URL("3025"),      // GET firmware update URL
    GET_FW_PATH("3026"),            // GET firmware path
    GET_SSID_PASS("3029"),          // GET SSid and PWD
    GET_VIDEO_MODE_LIST("3030")     // get list of video size mode
    ;

    /**
     * Lookup table for getting command from its number
     */
    private final static Map<String, General> lookup = new HashMap<String, General>();

    static {
        // Command numbers must be unique, because a repeated number keeps only the last constant
        // in the map.
        for(General c : EnumSet.allOf(General.class))
            lookup.put(c.getCmd(), c);
    }

    // static method to retrieve a Command by its value
    public static General get(String cmd)
    {
        // Returns null for a number not listed here.
        return lookup.get(cmd);
    }

    private String cmd;

    // Constructor sets property
    private General(String cmd){this.cmd = cmd; }

    @Override
    public String getCmd() {
        return cmd;
    }

    @Override
    public String uri() {
        // No parameter delimiter is appended, so FULL_STATUS gives "?custom=1&cmd=3014" and
        // nothing should be added.
        return URI + cmd;
    }
}
