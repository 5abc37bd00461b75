package com.vg.live.video;

import org.jcodec.codecs.aac.ObjectType;
import org.jcodec.common.io.BitReader;

import java.nio.ByteBuffer;

/**
 * The 7-byte ADTS header of an AAC frame, and the 2-byte AudioSpecificConfig it maps to.
 */
public class ADTSHeader {
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000,
            11025, 8000, 7350};

    public int objectType;
    public int samplingIndex;
    public int chanConfig;
    /** protection_absent: 0 means a 2-byte CRC follows the header */
    public int crc_abs = 1;
    /** frame_length: header, CRC and raw data */
    public int size;
    public int numAACFrames;

    public int getSampleRate() {
        return SAMPLE_RATES[samplingIndex];
    }

    public int getChanConfig() {
        return chanConfig;
    }

    public int getSize() {
        return size;
    }

    /** Raw AAC bytes: the frame length less the header and the CRC. */
    public int getDataSize() {
        return size - 7 - (crc_abs == 0 ? 2 : 0);
    }

    /** Parses the header at the position and moves past it; null when there is no sync word. */
    public static ADTSHeader read(ByteBuffer data) {
        if (data.remaining() < 7) {
            return null;
        }
        ByteBuffer dup = data.duplicate();
        BitReader in = BitReader.createBitReader(dup);
        if (in.readNBit(12) != 0xfff) {
            return null;
        }
        ADTSHeader h = new ADTSHeader();
        in.read1Bit(); // id
        in.readNBit(2); // layer
        h.crc_abs = in.read1Bit();
        h.objectType = in.readNBit(2) + 1;
        h.samplingIndex = in.readNBit(4);
        in.read1Bit(); // private
        h.chanConfig = in.readNBit(3);
        in.readNBit(4); // original, home, copyright id and start
        h.size = in.readNBit(13);
        in.readNBit(11); // buffer fullness
        h.numAACFrames = in.readNBit(2) + 1;
        data.position(data.position() + 7);
        return h;
    }

    public static ADTSHeader createADTS(ObjectType objectType, int samplingIndex, int chanConfig) {
        ADTSHeader h = new ADTSHeader();
        h.objectType = objectType.ordinal();
        h.samplingIndex = samplingIndex;
        h.chanConfig = chanConfig;
        h.numAACFrames = 1;
        return h;
    }

    /** The AudioSpecificConfig: object type (5 bits), sampling index (4), channel config (4). */
    public static ByteBuffer decoderSpecific(ADTSHeader h) {
        int v = (h.objectType << 11) | (h.samplingIndex << 7) | (h.chanConfig << 3);
        ByteBuffer buf = ByteBuffer.allocate(2);
        buf.put((byte) (v >> 8));
        buf.put((byte) v);
        buf.flip();
        return buf;
    }

    public static int readObjectType(BitReader in) {
        int objectType = in.readNBit(5);
        if (objectType == 31) {
            objectType = 32 + in.readNBit(6);
        }
        return objectType;
    }

    public static ADTSHeader parseCodecPrivate(ByteBuffer codecPrivate) {
        BitReader in = BitReader.createBitReader(codecPrivate.duplicate());
        int objectType = readObjectType(in);
        ADTSHeader h = new ADTSHeader();
        h.objectType = objectType;
        h.samplingIndex = in.readNBit(4);
        h.chanConfig = in.readNBit(4);
        h.numAACFrames = 1;
        return h;
    }

    @Override
    public String toString() {
        return "ADTS aot=" + objectType + " rate=" + getSampleRate() + " ch=" + chanConfig + " size=" + size;
    }
}
