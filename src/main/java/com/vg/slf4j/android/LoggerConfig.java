package com.vg.slf4j.android;

/**
 * Per-category logger settings. A null field is unset; CategoryMap fills it from parent
 * categories and finally from DEFAULT.
 */
public final class LoggerConfig {
    public static final LoggerConfig DEFAULT = new LoggerConfig("live4", 3 /* android.util.Log.DEBUG */);

    public String tag;
    public Integer level;

    public LoggerConfig() {
    }

    public LoggerConfig(String tag, Integer level) {
        this.tag = tag;
        this.level = level;
    }

    /**
     * Fills the unset fields from other (null is allowed) and returns whether every field is set.
     */
    public boolean merge(LoggerConfig other) {
        if (other != null) {
            if (tag == null) {
                tag = other.tag;
            }
            if (level == null) {
                level = other.level;
            }
        }
        return tag != null && level != null;
    }
}
