package io.live4.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Draws a SurfaceTexture's external (OES) texture over the whole current viewport. Use it with an
 * EGL context current that owns or shares the texture.
 */
public class TextureRender {

    private static final String VERTEX_SHADER =
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private static final int FLOAT_SIZE = 4;
    private static final int STRIDE = 5 * FLOAT_SIZE;
    // X, Y, Z, U, V of a full-screen triangle strip: bottom left, bottom right, top left, top right.
    private static final float[] VERTICES = {
            -1.0f, -1.0f, 0f, 0f, 0f,
            1.0f, -1.0f, 0f, 1f, 0f,
            -1.0f, 1.0f, 0f, 0f, 1f,
            1.0f, 1.0f, 0f, 1f, 1f,
    };

    private final int textureId;
    private final FloatBuffer vertices = GlUtil.createFloatBuffer(VERTICES);
    private final float[] stMatrix = new float[16];
    private int program;
    private int uSTMatrixLoc;
    private int aPositionLoc;
    private int aTextureCoordLoc;

    /**
     * The width and height of the frame are not kept: drawFrame leaves the viewport as it is, so the
     * frame fills whatever surface is current (the encoder surface, or a preview view that rescales
     * it).
     */
    public TextureRender(int width, int height, int textureId) {
        this.textureId = textureId;
    }

    /**
     * Builds the shader program. Call once the EGL context is current, before drawFrame.
     */
    public void surfaceCreated() {
        program = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        uSTMatrixLoc = GlUtil.uniformLocation(program, "uSTMatrix");
        aPositionLoc = GlUtil.attribLocation(program, "aPosition");
        aTextureCoordLoc = GlUtil.attribLocation(program, "aTextureCoord");
    }

    /**
     * Draws the latest image latched by st.updateTexImage(), using st's transform matrix.
     */
    public void drawFrame(SurfaceTexture st) {
        st.getTransformMatrix(stMatrix);
        GLES20.glUseProgram(program);
        GlUtil.checkGlError("glUseProgram");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniformMatrix4fv(uSTMatrixLoc, 1, false, stMatrix, 0);
        vertices.position(0);
        GLES20.glVertexAttribPointer(aPositionLoc, 3, GLES20.GL_FLOAT, false, STRIDE, vertices);
        GLES20.glEnableVertexAttribArray(aPositionLoc);
        vertices.position(3);
        GLES20.glVertexAttribPointer(aTextureCoordLoc, 2, GLES20.GL_FLOAT, false, STRIDE, vertices);
        GLES20.glEnableVertexAttribArray(aTextureCoordLoc);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlError("glDrawArrays");
        GLES20.glDisableVertexAttribArray(aPositionLoc);
        GLES20.glDisableVertexAttribArray(aTextureCoordLoc);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Deletes the program; used by OutputSurface.release.
     */
    void release() {
        GLES20.glDeleteProgram(program);
        program = 0;
    }
}
