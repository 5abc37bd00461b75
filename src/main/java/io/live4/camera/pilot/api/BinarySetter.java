package io.live4.camera.pilot.api;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * List of 0|1-values commands.
 */
public enum BinarySetter implements Command{
    // <value>: 0 - Off; 1 - On
    RECORD("2001"),                 // SetRecord
    HDR("2004"),                    // SetHDR
    MOTION_DETECTION("2006"),       // SetMotionDetec
    RECORD_AUDIO("2007"),           // SetRecordAudio
    DATESTAMP("2008"),              // SetDateStamp
    AUTORECORD("2012"),             // SetAutoRec
    TV_FORMAT("3009"),              // SetTvFormat
    // <value>: 0 or 1
    FORMAT_SDCARD("3010"),          // SetFormat
    // <value>: 0 - Off; 1 - On
    PARKING_MODE("3101"),           // SetParkingMonitor
    NETWORK_MODE("3033")            // SetNetworkModeSetting
    ;

    /**
     * Lookup table for getting command from its number
     */
    private final static Map<String, BinarySetter> lookup = new HashMap<String, BinarySetter>();

    static {
        // Each command number must be unique; a duplicate would silently replace the earlier
        // constant in the lookup map.
        for(BinarySetter c : EnumSet.allOf(BinarySetter.class))
            lookup.put(c.getCmd(), c);
    }

    // static method to retrieve a Command by its value
    public static BinarySetter get(String cmd)
    {
        // Returns null for any number not listed in this enum.
        return lookup.get(cmd);
    }

    // Store actual command value
    private final String cmd;

    // Constructor
    private BinarySetter(String cmd)
    {
        this.cmd = cmd;
    }

    @Override
    public String getCmd() {
        return cmd;
    }

    @Override
    public String uri() {
        // The caller appends 0 or 1. For example, RECORD gives "?custom=1&cmd=2001&par=", and
        // appending "1" turns recording on.
        return URI + cmd + PAR;
    }
}
