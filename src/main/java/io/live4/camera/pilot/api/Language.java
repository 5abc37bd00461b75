package io.live4.camera.pilot.api;

/**
 * 3008 Set Language
 * <value>: 0 - English; 1 - French; 2 - Spanish; 3 - Port; 4 - German; 5 - Italy;
 *          6 - SC; 7 - TC; 8 - Russian; 9 - Japanese
 */
public enum Language implements CommandEnum{
    /**
     * uri() sends ordinal(), so declaration order is the language code: EN sends 0 and JP sends 9.
     * Reordering changes what the camera receives.
     */
    EN, FR, ES, PO, DE, IT, SC, TC, RU,  JP,
    UNDEFINED(0xff);

    // Base command for this group
    public static final String CMD = "3008";
    // Specific value for UNDEFINED value
    private final int value;
    // Set normal int value
    private Language(int value){ this.value = value; }
    // The value is equal to ordinal index
    private Language(){ value = this.ordinal(); }
    // Get actual value
    public int getValue(){ return value; }

    // Format command - construct HTTP request part
    public String uri() { return URI + CMD + PAR + ordinal(); }
}
