package io.live4.camera.gopro.aac;

import org.jcodec.common.io.BitReader;

import java.nio.ByteBuffer;

/**
 * A bit reader over an AAC payload that counts the bits consumed.
 */
public class NIOBitStream extends net.sourceforge.jaad.aac.syntax.NIOBitStream {
    public NIOBitStream(ByteBuffer data) {
        super(BitReader.createBitReader(data.duplicate()));
    }
}
