// Replacement of red5 1.0.10's org.red5.io.flv.meta.MetaData with the red5 members the app calls
// that no red5 release has: title and fileSize (setTitle/setFileSize, with getters so Kotlin can
// assign them as properties). Every member of the 1.0.10 class is kept with the same map keys
// (canSeekToEnd, videocodecid, audiocodecid, framerate, videodatarate, width, duration, height,
// cuePoints); the new ones use the onMetaData keys "title" and "filesize".
package org.red5.io.flv.meta;

import java.util.HashMap;
import java.util.Map;

public class MetaData<K, V> extends HashMap<String, Object> implements IMetaData<Object, Object> {

    private static final long serialVersionUID = -5681069577717669925L;

    IMetaCue[] cuePoints;

    public MetaData() {
    }

    public boolean getCanSeekToEnd() {
        return (Boolean) get("canSeekToEnd");
    }

    public void setCanSeekToEnd(boolean value) {
        put("canSeekToEnd", value);
    }

    public int getVideoCodecId() {
        return (Integer) get("videocodecid");
    }

    public void setVideoCodecId(int id) {
        put("videocodecid", id);
    }

    public int getAudioCodecId() {
        return (Integer) get("audiocodecid");
    }

    public void setAudioCodecId(int id) {
        put("audiocodecid", id);
    }

    public double getFrameRate() {
        return (Double) get("framerate");
    }

    public void setFrameRate(double rate) {
        put("framerate", rate);
    }

    public int getVideoDataRate() {
        return (Integer) get("videodatarate");
    }

    public void setVideoDataRate(int rate) {
        put("videodatarate", rate);
    }

    public int getWidth() {
        return (Integer) get("width");
    }

    public void setWidth(int w) {
        put("width", w);
    }

    public double getDuration() {
        return (Double) get("duration");
    }

    public void setDuration(double d) {
        put("duration", d);
    }

    public int getHeight() {
        return (Integer) get("height");
    }

    public void setHeight(int h) {
        put("height", h);
    }

    /** Added: the stream title (onMetaData "title"). */
    public String getTitle() {
        return (String) get("title");
    }

    /** Added: the stream title (onMetaData "title"). */
    public void setTitle(String title) {
        put("title", title);
    }

    /** Added: the file size in bytes (onMetaData "filesize"; 0 for a live stream). */
    public long getFileSize() {
        Object size = get("filesize");
        return size == null ? 0L : ((Number) size).longValue();
    }

    /** Added: the file size in bytes (onMetaData "filesize"; 0 for a live stream). */
    public void setFileSize(long size) {
        put("filesize", size);
    }

    public void setMetaCue(IMetaCue[] cuePoints) {
        Map<String, Object> cues = new HashMap<String, Object>();
        this.cuePoints = cuePoints;
        for (int i = 0; i < this.cuePoints.length; i++) {
            cues.put(String.valueOf(i), this.cuePoints[i]);
        }
        put("cuePoints", cues);
    }

    public IMetaCue[] getMetaCue() {
        return cuePoints;
    }

    @Override
    public String toString() {
        return "MetaData{cuePoints=" + (cuePoints == null ? null : get("cuePoints")) + '}';
    }

}
