package com.vg.util;

import java.util.Locale;

public class TimeUtil {

    /**
     * Converts value from fromScale ticks to toScale ticks. Exact when the result is a whole
     * number of ticks, otherwise rounded to the nearest tick (halves up). Does not overflow for
     * scales below about 3e9.
     */
    public static long convertTimescale(long value, long fromScale, long toScale) {
        if (fromScale == toScale) {
            return value;
        }
        if (toScale % fromScale == 0) {
            return value * (toScale / fromScale);
        }
        long whole = Math.floorDiv(value, fromScale);
        long rest = Math.floorMod(value, fromScale);
        return whole * toScale + (rest * toScale + fromScale / 2) / fromScale;
    }

    public static long convertTimescale(int value, int fromScale, long toScale) {
        return convertTimescale((long) value, (long) fromScale, toScale);
    }

    public static long convertTimescale(long value, int fromScale, int toScale) {
        return convertTimescale(value, (long) fromScale, (long) toScale);
    }

    public static long convertTimescale(long value, long fromScale, int toScale) {
        return convertTimescale(value, fromScale, (long) toScale);
    }

    /**
     * "HH:MM:SS.mmm" for a duration in milliseconds; hours grow past 99 as needed.
     */
    public static String hmsms(long ms) {
        String sign = ms < 0 ? "-" : "";
        long a = Math.abs(ms);
        return String.format(Locale.US, "%s%02d:%02d:%02d.%03d", sign, a / 3600000, a / 60000 % 60, a / 1000 % 60, a % 1000);
    }

    /**
     * "HH:MM:SS" for a duration in seconds; hours grow past 99 as needed.
     */
    public static String hms(long seconds) {
        String sign = seconds < 0 ? "-" : "";
        long a = Math.abs(seconds);
        return String.format(Locale.US, "%s%02d:%02d:%02d", sign, a / 3600, a / 60 % 60, a % 60);
    }

    public static String hms(int seconds) {
        return hms((long) seconds);
    }
}
