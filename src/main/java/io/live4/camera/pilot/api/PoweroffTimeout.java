package io.live4.camera.pilot.api;

/**
 * 3007 Set Poweroff Timeout
 * <value>: 0 - Never power off;  1 - 3min;  2 - 5min; 3 - 10min
 */
public enum PoweroffTimeout implements CommandEnum{
    /**
     * uri() sends ordinal(), so _NEVER sends par=0 and _10MIN sends par=3. New entries must keep
     * UNDEFINED last.
     */
    _NEVER, _3MIN, _5MIN, _10MIN,
    UNDEFINED(0xff);

    // Base command for this group
    public static final String CMD = "3007";
    // Specific value for UNDEFINED value
    private final int value;
    // Set normal int value
    private PoweroffTimeout(int value){ this.value = value; }
    // The value is equal to ordinal index
    private PoweroffTimeout(){ value = this.ordinal(); }
    // Get actual value
    public int getValue(){ return value; }

    // Format command - construct HTTP request part
    public String uri() { return URI + CMD + PAR + ordinal(); }
}
