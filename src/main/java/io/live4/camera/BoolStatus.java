/*
 * Tri-state camera flag decoded from a status byte: 0 is No, 1 is Yes, and any other byte is
 * Undefined.
 */
package io.live4.camera;

public enum BoolStatus {
    Undefined(-1),
    No(0),
    Yes(1);

    private int val;

    BoolStatus(int v) {
        val = v;
    }

    public static BoolStatus fromByte(byte b) {
        switch (b) {
            case 0:
                return No;
            case 1:
                return Yes;
            default:
                return Undefined;
        }
    }

    /**
     * A plain boolean never yields Undefined.
     */
    public static BoolStatus fromBoolean(boolean b) {
        return b ? Yes : No;
    }
}
