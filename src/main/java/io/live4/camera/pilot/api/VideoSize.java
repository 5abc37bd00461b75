package io.live4.camera.pilot.api;

/**
 * 2002 Set video size
 * <value>: 0 - 1080p; 1 - 720p; 2 - WVGA; 3 - VGA; (0xff) - undefined
 */
public enum VideoSize implements CommandEnum{
    /**
     * uri() sends ordinal(), so _1080P sends par=0 and _VGA sends par=3. Keep UNDEFINED last.
     */
    _1080P, _720P, _WVGA, _VGA,
    UNDEFINED(0xff);

    // Base command for this group
    public static final String CMD = "2002";
    // Specific value for UNDEFINED value
    private final int value;
    // Set normal int value
    private VideoSize(int value){ this.value = value; }
    // The value is equal to ordinal index
    private VideoSize(){ value = this.ordinal(); }
    // Get actual value
    public int getValue(){ return value; }

    // Format command - construct HTTP request part
    public String uri() { return URI + CMD + PAR + ordinal(); }
}
