/*
 * Renders a ByteBuffer's remaining bytes as a hex dump using absolute gets, with a private helper
 * that writes fixed-width lowercase hex digits for both the offset and the byte values.
 */
package com.vg.util;

import java.nio.ByteBuffer;

public class HexDump {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Offset, 16 hex bytes and their ASCII per line, for the remaining bytes of buf. The position
     * does not move; null gives "null".
     */
    public static String hexdump(ByteBuffer buf) {
        if (buf == null) {
            return "null";
        }
        int start = buf.position();
        int end = buf.limit();
        // Each full line is 78 characters: an 8-digit offset, a space, 16 groups of three, then
        // two spaces, two bars, 16 ASCII chars and a newline; one extra line covers a partial
        // tail.
        StringBuilder sb = new StringBuilder((end - start) / 16 * 78 + 78);
        for (int line = start; line < end; line += 16) {
            // Offsets are relative to the starting position, so a buffer at position 100 still
            // starts its dump at 00000000.
            hex(sb, line - start, 8).append(' ');
            StringBuilder ascii = new StringBuilder(16);
            for (int i = line; i < line + 16; i++) {
                if (i < end) {
                    int v = buf.get(i) & 0xff;
                    hex(sb.append(' '), v, 2);
                    ascii.append(v >= 0x20 && v < 0x7f ? (char) v : '.');
                } else {
                    // Pads missing bytes on the last line so the ASCII column stays aligned.
                    sb.append("   ");
                }
            }
            sb.append("  |").append(ascii).append("|\n");
        }
        return sb.toString();
    }

    private static StringBuilder hex(StringBuilder sb, int value, int digits) {
        for (int shift = (digits - 1) * 4; shift >= 0; shift -= 4) {
            sb.append(HEX[(value >>> shift) & 0xf]);
        }
        return sb;
    }
}
