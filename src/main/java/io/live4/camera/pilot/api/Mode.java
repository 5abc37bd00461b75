package io.live4.camera.pilot.api;

/**
 * 3001 Set Mode
 * <value>: 0 - photo; 1 - movie; 2 - playback
 */
public enum Mode implements CommandEnum{
    /**
     * uri() sends ordinal(), so PHOTO sends 0, MOVIE 1 and PLAYBACK 2. Keep UNDEFINED last.
     */
    PHOTO, MOVIE, PLAYBACK,
    UNDEFINED(0xff);

    // Base command for this group
    public static final String CMD = "3001";
    // Specific value for UNDEFINED value
    private final int value;
    // Set normal int value
    private Mode(int value){ this.value = value; }
    // The value is equal to ordinal index
    private Mode(){ value = this.ordinal(); }
    // Get actual value
    public int getValue(){ return value; }

    // Format command - construct HTTP request part
    public String uri() { return URI + CMD + PAR + ordinal(); }
}
