package io.live4.camera.pilot.api;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Commands without parameters
 **/
public enum IntGetter implements Command {
    FREE_PIC_NUMBER("1003"),        // Get free picture number (int)
    MAX_REC_TIME("2009"),           // Get maximum recording time
    CURRENT_RECORD_TIME("2016"),    // Get current record time (int)
    FREE_SPACE("3017"),             // Get free space (int)
    BATTERY_LEVEL("3019"),          // Get battery level (int)
    SDCARD_STATUS("3024")           // Get SD card status (int)
    ;

    /**
     * Lookup table for getting command from its number
     */
    private final static Map<String, IntGetter> lookup = new HashMap<String, IntGetter>();

    static {
        // Command numbers must be unique, or the later constant replaces the earlier one in the
        // map.
        for(IntGetter c : EnumSet.allOf(IntGetter.class))
            lookup.put(c.getCmd(), c);
    }

    // static method to retrieve a Command by its value
    public static IntGetter get(String cmd)
    {
        // Returns null for a number not in this enum.
        return lookup.get(cmd);
    }

    // Store actual command value
    private final String cmd;

    // Constructor
    private IntGetter(String cmd)
    {
        this.cmd = cmd;
    }

    @Override
    public String getCmd() {
        return cmd;
    }

    @Override
    public String uri() {
        // These commands take no parameter, so no delimiter is added. For example, BATTERY_LEVEL
        // gives "?custom=1&cmd=3019".
        return URI + cmd;
    }
}
