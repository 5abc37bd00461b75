package com.vg.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class Buffers {

    public static ByteBuffer decodeHex(String hex) {
        String s = hex.replaceAll("\\s+", "");
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + s.length());
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex string: " + hex);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return ByteBuffer.wrap(out);
    }

    /**
     * Copies min(dst.remaining(), src.remaining()) bytes, advancing both positions.
     */
    public static void putBuf(ByteBuffer dst, ByteBuffer src) {
        int n = Math.min(dst.remaining(), src.remaining());
        ByteBuffer part = src.duplicate();
        ((Buffer) part).limit(part.position() + n);
        dst.put(part);
        skip(src, n);
    }

    public static void skip(ByteBuffer buf, int count) {
        ((Buffer) buf).position(buf.position() + count);
    }

    /**
     * Views of at most maxChunk bytes each covering the remaining bytes; buf itself is not moved.
     */
    public static List<ByteBuffer> split(ByteBuffer buf, int maxChunk) {
        if (maxChunk <= 0) {
            throw new IllegalArgumentException("maxChunk must be positive: " + maxChunk);
        }
        List<ByteBuffer> result = new ArrayList<>();
        for (int pos = buf.position(); pos < buf.limit(); pos += maxChunk) {
            result.add(subBuf(buf, pos, Math.min(maxChunk, buf.limit() - pos)));
        }
        return result;
    }

    /**
     * A view of len bytes starting at the absolute position absPos; buf itself is not moved.
     */
    public static ByteBuffer subBuf(ByteBuffer buf, int absPos, int len) {
        ByteBuffer d = buf.duplicate();
        ((Buffer) d).limit(absPos + len);
        ((Buffer) d).position(absPos);
        return d.slice();
    }

    /**
     * A view from position + skip to the limit; buf itself is not moved.
     */
    public static ByteBuffer subBuffer(ByteBuffer buf, int skip) {
        ByteBuffer d = buf.duplicate();
        ((Buffer) d).position(buf.position() + skip);
        return d.slice();
    }
}
