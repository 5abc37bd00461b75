/*
 * Immutable width and height in pixels, printed as, for example, 1280x720.
 */
package com.vg.live.video;

public class Dimension {
    public final int width;
    public final int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
