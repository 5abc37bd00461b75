package io.live4.camera.pilot.api;

/**
 * 1002 Set photo size
 * <value>: 0 - 12M; 1 - 10M; 2 - 8M; 3 - 5M; 4 - 3M; 5 - 2MHD; 6 - VGA; 7 - 1M
 */
public enum PhotoSize implements CommandEnum{
    /**
     * uri() sends ordinal(), so the order is the size code: _12M sends par=0 and _1M sends par=7.
     * Keep UNDEFINED last.
     */
    _12M, _10M, _8M, _5M, _3M, _2MHD, _VGA, _1M,
    UNDEFINED(0xff);

    // Base command for this group
    public static final String CMD = "1002";
    // Specific value for UNDEFINED value
    private final int value;
    // Set normal int value
    private PhotoSize(int value){ this.value = value; }
    // The value is equal to ordinal index
    private PhotoSize(){ value = this.ordinal(); }
    // Get actual value
    public int getValue(){ return value; }

    // Format command - construct HTTP request part
    public String uri() { return URI + CMD + PAR + ordinal(); }
}
