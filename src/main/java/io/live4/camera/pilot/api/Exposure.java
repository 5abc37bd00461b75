package io.live4.camera.pilot.api;

/**
 * 2005 Set Exposure
 * <value>: ordinal index, from +2.0 (P_20) down to -2.0 (N_20)
 */
public enum Exposure implements CommandEnum{
    /**
     * uri() sends the ordinal, so the order sets the value: P_20 sends 0, _00 sends 6 and N_20
     * sends 12. Inserting a step shifts all later ones.
     */
    P_20, P_16, P_13, P_10, P_06, P_03, _00, N_03, N_06, N_10, N_13, N_16, N_20,
    UNDEFINED(0xff);

    // Base command for this group
    public static final String CMD = "2005";
    // Specific value for UNDEFINED value
    private final int value;
    // Set normal int value
    Exposure(int value){ this.value = value; }
    // The value is equal to ordinal index
    Exposure(){ value = this.ordinal(); }
    // Get actual value
    public int getValue(){ return value; }

    // Format command - construct HTTP request part
    public String uri() { return URI + CMD + PAR + ordinal(); }
}
