/*
 * Carries one MediaCodec callback or dequeue result as a mutable record: an action name from the
 * constants below plus whichever of codec, buffer index, buffer info, data and format apply, with
 * helpers that read end of stream, codec config and timestamp from the buffer info.
 */
package com.vg.android;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class CodecEvent {
    public static final String dequeueInputBuffer = "dequeueInputBuffer";
    public static final String dequeueOutputBuffer = "dequeueOutputBuffer";
    public static final String onError = "onError";
    public static final String onInputBufferAvailable = "onInputBufferAvailable";
    public static final String onOutputBufferAvailable = "onOutputBufferAvailable";
    public static final String onOutputFormatChanged = "onOutputFormatChanged";

    public String action;
    public MediaCodec codec;
    public int index;
    public MediaCodec.BufferInfo bufferInfo;
    public ByteBuffer data;
    public MediaFormat format;

    /**
     * Reports end of stream for the end-of-stream flag and also for any zero-size buffer; false
     * when no buffer info is attached.
     */
    public boolean isEndOfStream() {
        return bufferInfo != null
                && ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                || bufferInfo.size == 0);
    }

    public boolean isCodecConfig() {
        return bufferInfo != null && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CodecEvent{");
        builder.append("action='").append(action).append("'");
        if (codec != null) {
            // Prints the codec's identity hash in hex, so events from the same codec instance can
            // be matched in logs.
            builder.append(", codec=").append(Integer.toHexString(System.identityHashCode(codec)));
        }
        builder.append(", index=").append(index);
        if (bufferInfo != null) {
            builder.append(", bufferInfo=").append("[").append(RxCodec.INSTANCE.str(bufferInfo)).append(']');
        }
        if (format != null) {
            builder.append(", format=").append(format);
        }
        builder.append('}');
        return builder.toString();
    }

    /**
     * Returns -1 as the timestamp when the event has no buffer info.
     */
    public long ptsUs() {
        return bufferInfo == null ? -1 : bufferInfo.presentationTimeUs;
    }
}
