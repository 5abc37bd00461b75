package io.live4.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import rx.Emitter;
import rx.Observable;

/**
 * A Surface that a decoder renders into, backed by a SurfaceTexture on an external (OES) texture
 * of the EGL context that was current in setupOutputSurface. updateTexImage, drawImage and release
 * need that context (or one sharing it) current.
 */
public class OutputSurface {

    private final int width;
    private final int height;
    private final int textureId;
    private final SurfaceTexture surfaceTexture;
    private final Surface surface;
    private final TextureRender textureRender;

    private OutputSurface(int width, int height, int textureId, SurfaceTexture surfaceTexture, Surface surface,
                          TextureRender textureRender) {
        this.width = width;
        this.height = height;
        this.textureId = textureId;
        this.surfaceTexture = surfaceTexture;
        this.surface = surface;
        this.textureRender = textureRender;
    }

    /**
     * Creates the OES texture, its SurfaceTexture with default buffer size width x height, and the
     * Surface on it. Call on a thread where an EGL context is current.
     */
    public static OutputSurface setupOutputSurface(int width, int height) {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GlUtil.checkGlError("glGenTextures");
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("glTexParameter");
        TextureRender render = new TextureRender(width, height, tex[0]);
        render.surfaceCreated();
        SurfaceTexture st = new SurfaceTexture(tex[0]);
        st.setDefaultBufferSize(width, height);
        return new OutputSurface(width, height, tex[0], st, new Surface(st), render);
    }

    public Surface getSurface() {
        return surface;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * Emits the SurfaceTexture each time a new frame is available. Subscribing installs the
     * listener, replacing any other; unsubscribing removes it. Without a Looper on the thread that
     * created the SurfaceTexture, the callbacks arrive on the main thread.
     */
    public Observable<SurfaceTexture> onFrameAvailable() {
        return Observable.create(emitter -> {
            surfaceTexture.setOnFrameAvailableListener(emitter::onNext);
            emitter.setCancellation(() -> surfaceTexture.setOnFrameAvailableListener(null));
        }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Latches the most recent frame into the texture.
     */
    public void updateTexImage() {
        surfaceTexture.updateTexImage();
    }

    /**
     * Draws the latched frame over the current viewport.
     */
    public void drawImage() {
        textureRender.drawFrame(surfaceTexture);
    }

    /**
     * Releases the Surface, the SurfaceTexture, the program and the texture.
     */
    public void release() {
        surface.release();
        surfaceTexture.release();
        textureRender.release();
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTextureId() {
        return textureId;
    }
}
