/*
 * Video standard compared with rate and resolution in FpsRes.
 */
package io.live4.camera;

public enum VideoStandard {
    NTSC,
    PAL
}
