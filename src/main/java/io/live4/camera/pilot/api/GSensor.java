package io.live4.camera.pilot.api;

/**
 * 2011 Set G-sensor
 * <value>: 0 - Off; 1 - Low; 2 - Med; 3 - High
 */
public enum GSensor implements CommandEnum{
    /**
     * uri() sends ordinal(), so order matters: OFF sends par=0 and HIGH sends par=3. Keep
     * UNDEFINED last.
     */
    OFF, LOW, MED, HIGH,
    UNDEFINED(0xff);

    // Base command for this group
    public static final String CMD = "2011";
    // Specific value for UNDEFINED value
    private final int value;
    // Set normal int value
    private GSensor(int value){ this.value = value; }
    // The value is equal to ordinal index
    private GSensor(){ value = this.ordinal(); }
    // Get actual value
    public int getValue(){ return value; }

    // Format command - construct HTTP request part
    public String uri() { return URI + CMD + PAR + ordinal(); }

}
