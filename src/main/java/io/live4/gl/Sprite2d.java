package io.live4.gl;

import android.opengl.Matrix;

/**
 * A Drawable2d placed by scale and center position, textured with a GL_TEXTURE_2D texture.
 */
public class Sprite2d {

    private final Drawable2d drawable;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float posX;
    private float posY;
    private int textureId;
    private final float[] modelView = new float[16];
    private final float[] scratch = new float[16];

    public Sprite2d(Drawable2d drawable) {
        this.drawable = drawable;
    }

    /**
     * Size in projection units; the unit RECTANGLE becomes scaleX by scaleY.
     */
    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    /**
     * Position of the shape's center in projection units.
     */
    public void setPosition(float posX, float posY) {
        this.posX = posX;
        this.posY = posY;
    }

    public void setTexture(int textureId) {
        this.textureId = textureId;
    }

    /**
     * Draws with projection * translate(position) * scale(scale).
     */
    public void draw(Texture2dProgram program, float[] projectionMatrix) {
        Matrix.setIdentityM(modelView, 0);
        Matrix.translateM(modelView, 0, posX, posY, 0f);
        Matrix.scaleM(modelView, 0, scaleX, scaleY, 1f);
        Matrix.multiplyMM(scratch, 0, projectionMatrix, 0, modelView, 0);
        program.draw(scratch, drawable, textureId);
    }
}
