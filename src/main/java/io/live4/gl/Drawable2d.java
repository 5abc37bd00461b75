package io.live4.gl;

import java.nio.FloatBuffer;
import java.util.Objects;

/**
 * Vertex and texture coordinates of a 2D shape, drawn as a GL_TRIANGLE_STRIP.
 */
public class Drawable2d {

    public enum Prefab {
        /** Unit square centered on the origin, from -0.5 to 0.5 on both axes. */
        RECTANGLE
    }

    // Bottom left, bottom right, top left, top right.
    private static final float[] RECTANGLE_COORDS = {
            -0.5f, -0.5f,
            0.5f, -0.5f,
            -0.5f, 0.5f,
            0.5f, 0.5f,
    };
    // Bitmap row 0 is uploaded at t = 0, so t = 1 at the bottom keeps bitmaps upright when y points up.
    private static final float[] RECTANGLE_TEX_COORDS = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    static final int COORDS_PER_VERTEX = 2;
    static final int VERTEX_STRIDE = COORDS_PER_VERTEX * 4;
    static final int TEX_COORD_STRIDE = 2 * 4;

    final FloatBuffer vertexArray;
    final FloatBuffer texCoordArray;
    final int vertexCount;

    public Drawable2d(Prefab shape) {
        // RECTANGLE is the only prefab.
        Objects.requireNonNull(shape, "shape");
        vertexArray = GlUtil.createFloatBuffer(RECTANGLE_COORDS);
        texCoordArray = GlUtil.createFloatBuffer(RECTANGLE_TEX_COORDS);
        vertexCount = RECTANGLE_COORDS.length / COORDS_PER_VERTEX;
    }
}
