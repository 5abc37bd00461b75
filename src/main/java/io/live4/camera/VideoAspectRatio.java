/*
 * Two aspect-ratio classes returned by VideoResolution.aspectRatio.
 */
package io.live4.camera;

public enum VideoAspectRatio {
    _4x3,
    _16x9
}
