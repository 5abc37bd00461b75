package io.live4.camera.pilot.api;

/**
 * 2003 Set Cyclic Record
 * <value>: 0 - Off; 1 - 3min; 2 - 5min;  3 - 10min;
 */
public enum CyclicRecord implements CommandEnum{
    /**
     * Declaration order is the wire value, because uri() sends ordinal(). _OFF sends par=0 and
     * _10MIN sends par=3.
     */
    _OFF, _3MIN, _5MIN, _10MIN,
    UNDEFINED(0xff);

    // Base command for this group
    public static final String CMD = "2003";
    // Specific value for UNDEFINED value
    private final int value;
    // Set normal int value
    CyclicRecord(int value){ this.value = value; }
    // The value is equal to ordinal index
    CyclicRecord(){ value = this.ordinal(); }
    // Get actual value
    public int getValue(){ return value; }

    // Format command - construct HTTP request part
    public String uri() { return URI + CMD + PAR + ordinal(); }
}
