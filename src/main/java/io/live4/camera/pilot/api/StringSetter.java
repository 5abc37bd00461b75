package io.live4.camera.pilot.api;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * List of commands that put string value
 */
public enum StringSetter implements Command{
    RECORD_BITRATE("2013"),             // SetBitRate
    SSID("3003"),                       // SetMyWifiSSID
    PASSWORD("3004"),                   // SetMyWifiPASSWORD
    SYSTEM_DATE("3005"),                // SetSysDate
    SYSTEM_TIME("3006"),                // SetSystime
    NETWORK_TO_STA_SSID_PASS("3032"),   // SetNetworkToStaSSidPass
    GET_SOME_COMMANDS("3031")           // Get some commands and will return string
    ;

    /**
     * Lookup table for getting command from its number
     */
    private final static Map<String, StringSetter> lookup = new HashMap<String, StringSetter>();

    static {
        // Command numbers must be unique, or the later constant replaces the earlier one in the
        // map.
        for(StringSetter c : EnumSet.allOf(StringSetter.class))
            lookup.put(c.getCmd(), c);
    }

    // static method to retrieve a Command by its value
    public static StringSetter get(String cmd)
    {
        // Returns null for a number not listed here.
        return lookup.get(cmd);
    }

    // Store actual command value
    private final String cmd;

    // Constructor
    private StringSetter(String cmd)
    {
        this.cmd = cmd;
    }

    @Override
    public String getCmd() {
        return cmd;
    }

    @Override
    public String uri() {
        // The caller appends the string value. For example, SSID gives "?custom=1&cmd=3003&str=",
        // and nothing here escapes the appended text.
        return URI + cmd + STR;
    }
}
