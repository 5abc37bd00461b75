package io.live4.camera.pilot;

import java.nio.ByteBuffer;

/**
 * One piece that PilotAutoParser cuts out of a .MOV: type "V" (a video sample, 4-byte length then the NAL),
 * "A" (a PCM audio chunk) or "F" (a box or unknown bytes), and its bytes.
 */
public class FrameByteBuffer {
    public final String type;
    public final ByteBuffer buffer;

    public FrameByteBuffer(String type, ByteBuffer buffer) {
        this.type = type;
        this.buffer = buffer;
    }
}
