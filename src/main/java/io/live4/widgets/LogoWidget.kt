/*
 * Overlays a fixed bitmap logo using OpenGL ES 2.0. initGL uploads the logo as a texture, sizes a
 * sprite from the surface height and stores it, a shader program and a projection per thread. draw
 * renders it with blending, and destroyGL frees the program and texture.
 */
package io.live4.widgets

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.Matrix

import com.vg.live.video.AVFrame

import io.live4.gl.Drawable2d
import io.live4.gl.GlUtil
import io.live4.gl.Sprite2d
import io.live4.gl.Texture2dProgram

class LogoWidget(val logo: Bitmap) : Widget {

    /**
     * Resources are kept per thread, so draw or destroyGL on a thread that did not run initGL
     * finds null and returns.
     */
    private val glres = ThreadLocal<GLResources>()

    override fun initGL(width: Int, height: Int) {
        val texProgram = Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D)
        val logoId = GlUtil.createTexture(logo, 0)
        // For a 720-high surface and a 200x100 logo, rh = 96 and rw = 192, keeping the logo's
        // aspect ratio.
        val rh = height / 7.5f
        val rw = rh * (logo.width.toFloat() / logo.height)
        val sprite = Sprite2d(Drawable2d(Drawable2d.Prefab.RECTANGLE))
        sprite.setScale(rw, rh)
        val posX = (width - (rw / 1.5f).toInt()).toFloat()
        val posY = (height - (rh / 1.5f).toInt()).toFloat()
        sprite.setPosition(posX, posY)
        sprite.setTexture(logoId)
        val projMatrix = FloatArray(16)
        Matrix.orthoM(projMatrix, 0, 0f, width.toFloat(), 0f, height.toFloat(), -1f, 1f)
        glres.set(GLResources(logoId, texProgram, sprite, projMatrix))
    }

    override fun nextFrame(frame: AVFrame) {
        // do nothing
    }

    override fun draw() {
        val glres = this.glres.get() ?: return
        GLES20.glEnable(GLES20.GL_BLEND)
        // Source colour is taken as already multiplied by alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        glres.rect.draw(glres.texProgram, glres.displayProjectionMatrix)
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    override fun destroyGL() {
        val glres = this.glres.get() ?: return
        this.glres.remove()
        glres.texProgram.release()
        GLES20.glDeleteTextures(1, intArrayOf(glres.logoTextureId), 0)
    }

    private class GLResources(
        val logoTextureId: Int,
        val texProgram: Texture2dProgram,
        val rect: Sprite2d,
        val displayProjectionMatrix: FloatArray
    )
}
