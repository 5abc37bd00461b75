/*
 * Holds one media frame: its type tag, where it sits in the source stream, its timing in timescale
 * ticks, H.264 parameter sets or an ADTS header, and the payload buffer. The audio and video
 * factories, which the Companion holder mirrors, set only the type, offset, size and key-frame
 * flag. Every other field is filled in through setters. refCount starts at 1 and retain adds a
 * holder; SimpleAllocator.releaseData frees the payload once the count drops to 0.
 */
package com.vg.live.video;

import org.jcodec.codecs.h264.io.model.PictureParameterSet;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A media frame: "V" video, "A" audio, other types for config and sentinels. The payload usually
 * comes from an Allocator and is reference counted; timing is in timescale ticks.
 */
public class AVFrame {
    public static final String VIDEO_TYPE = "V";
    public static final String AUDIO_TYPE = "A";
    public static final String SUBTITLE_TYPE = "S";

    /**
     * A single shared instance whose methods forward to the static factories.
     */
    public static final Companion Companion = new Companion();

    private String type;
    /**
     * Byte offset of the frame in its source stream; the factories take it, and toString prints it
     * as off.
     */
    private long streamOffset;
    private int streamSize;
    private int dataSize;
    private int dataOffset;
    private boolean iFrame;
    private long pts;
    /**
     * Boxed so an unknown DTS stays null, in which case toString leaves it out.
     */
    private Long dts;
    private long duration;
    /**
     * Ticks per second for pts, dts and duration. The stream utilities treat 0 or less as unknown:
     * wctsFromPts then uses 0 ms, and the interleaver compares raw pts.
     */
    private long timescale;
    private int trackId;
    private int index;
    /**
     * Wall-clock time in milliseconds, which wctsFromPts sets from pts, start time and lag.
     */
    private long wcts;
    private Dimension dim;
    private SeqParameterSet sps;
    private PictureParameterSet pps;
    private ByteBuffer spsBuf;
    private ByteBuffer ppsBuf;
    private ADTSHeader adtsHeader;
    /**
     * The payload; when SimpleAllocator releases the last reference, this is replaced by the
     * allocator's RELEASED buffer, so it may no longer hold frame bytes.
     */
    private ByteBuffer _data;
    /**
     * Starts at 1 for the creator. retain increments it, and SimpleAllocator.releaseData frees the
     * payload only when a decrement reaches 0.
     */
    private final AtomicInteger refCount = new AtomicInteger(1);

    public AVFrame(String type, long streamOffset, int dataSize) {
        this(type, streamOffset, dataSize, false);
    }

    public AVFrame(String type, long streamOffset, int dataSize, boolean iFrame) {
        this.type = type;
        this.streamOffset = streamOffset;
        this.dataSize = dataSize;
        this.iFrame = iFrame;
    }

    public static AVFrame audio(long streamOffset, int dataSize) {
        return new AVFrame(AUDIO_TYPE, streamOffset, dataSize);
    }

    public static AVFrame video(long streamOffset, int dataSize, boolean iFrame) {
        return new AVFrame(VIDEO_TYPE, streamOffset, dataSize, iFrame);
    }

    /** The factories as Java callers reach them, through AVFrame.Companion. */
    public static final class Companion {
        public AVFrame audio(long streamOffset, int dataSize) {
            return AVFrame.audio(streamOffset, dataSize);
        }

        public AVFrame video(long streamOffset, int dataSize, boolean iFrame) {
            return AVFrame.video(streamOffset, dataSize, iFrame);
        }
    }

    public String getType() { return type; }
    /**
     * Same value as getType, under a second name.
     */
    public String getMediaType() { return type; }
    public boolean isVideo() { return VIDEO_TYPE.equals(type); }
    public boolean isAudio() { return AUDIO_TYPE.equals(type); }
    public boolean isIFrame() { return iFrame; }
    public void setIFrame(boolean iFrame) { this.iFrame = iFrame; }

    public long getPts() { return pts; }
    public void setPts(long pts) { this.pts = pts; }
    public Long getDts() { return dts; }
    public void setDts(Long dts) { this.dts = dts; }
    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }
    public long getTimescale() { return timescale; }
    public void setTimescale(long timescale) { this.timescale = timescale; }

    public int getDataSize() { return dataSize; }
    public void setDataSize(int dataSize) { this.dataSize = dataSize; }
    public int getDataOffset() { return dataOffset; }
    public void setDataOffset(int dataOffset) { this.dataOffset = dataOffset; }
    public long getStreamOffset() { return streamOffset; }
    public void setStreamOffset(long streamOffset) { this.streamOffset = streamOffset; }
    public int getStreamSize() { return streamSize; }
    public void setStreamSize(int streamSize) { this.streamSize = streamSize; }
    public int getTrackId() { return trackId; }
    public void setTrackId(int trackId) { this.trackId = trackId; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public long getWcts() { return wcts; }
    public void setWcts(long wcts) { this.wcts = wcts; }

    public Dimension getDim() { return dim; }
    public void setDim(Dimension dim) { this.dim = dim; }

    /** The explicit size, else the size the SPS gives; null when neither is known. */
    public Dimension getVideoDimension() {
        if (dim != null) {
            return dim;
        }
        if (sps == null) {
            return null;
        }
        org.jcodec.common.model.Size size = org.jcodec.codecs.h264.H264Utils.getPicSize(sps);
        return new Dimension(size.getWidth(), size.getHeight());
    }

    public SeqParameterSet getSps() { return sps; }
    public void setSps(SeqParameterSet sps) { this.sps = sps; }
    public PictureParameterSet getPps() { return pps; }
    public void setPps(PictureParameterSet pps) { this.pps = pps; }
    public ByteBuffer getSpsBuf() { return spsBuf; }
    public void setSpsBuf(ByteBuffer spsBuf) { this.spsBuf = spsBuf; }
    public ByteBuffer getPpsBuf() { return ppsBuf; }
    public void setPpsBuf(ByteBuffer ppsBuf) { this.ppsBuf = ppsBuf; }
    public ADTSHeader getAdtsHeader() { return adtsHeader; }
    public void setAdtsHeader(ADTSHeader adtsHeader) { this.adtsHeader = adtsHeader; }

    /**
     * Both accessor pairs work on the same field, so get_data and getData are interchangeable.
     */
    public ByteBuffer get_data() { return _data; }
    public void set_data(ByteBuffer data) { this._data = data; }
    public ByteBuffer getData() { return _data; }
    public void setData(ByteBuffer data) { this._data = data; }

    /** A view of the payload from its position to its limit. */
    public ByteBuffer data() {
        return _data == null ? null : _data.duplicate();
    }

    public AtomicInteger getRefCount() { return refCount; }

    /**
     * Returns this so the call can be chained. Each retain needs a matching releaseData before
     * SimpleAllocator will free the payload.
     */
    public AVFrame retain() {
        refCount.incrementAndGet();
        return this;
    }

    @Override
    public String toString() {
        return type + (iFrame ? " I" : "") + " pts=" + pts + (dts != null ? " dts=" + dts : "") + " dur=" + duration
                + " ts=" + timescale + " size=" + dataSize + " off=" + streamOffset;
    }
}
