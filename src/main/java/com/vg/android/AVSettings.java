/*
 * Fixed encoder limits and defaults: minimum, default and maximum audio and video bitrates, plus a
 * default frame rate, an 854 by 480 frame size and a key frame interval.
 */
package com.vg.android;

public class AVSettings {
    public static final int minAudioBitRate = 48000;
    public static final int defaultAudioBitRate = 64000;
    public static final int maxAudioBitRate = 128000;

    public static final int minVideoBitRate = 256000;
    public static final int defaultVideoBitRate = 1000000;
    public static final int maxVideoBitRate = 4000000;

    public static final int defaultFPS = 30;
    public static final int defaultVideoWidth = 854;
    public static final int defaultVideoHeight = 480;
    public static final int defaultKeyFrameInterval = 2;
}
