/*
 * Overlays the wall-clock time carried by each video frame as text using OpenGL ES 2.0. The
 * constructor sizes one offscreen bitmap for the fixed-width time string. nextFrame redraws the
 * time into that bitmap, and draw re-uploads it into the texture made by initGL before rendering
 * the sprite. GL resources are kept per thread and released by destroyGL.
 */
package io.live4.widgets

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.opengl.GLES20
import android.opengl.GLUtils
import android.opengl.Matrix

import com.vg.live.video.AVFrame

import io.live4.gl.Drawable2d
import io.live4.gl.GlUtil
import io.live4.gl.Sprite2d
import io.live4.gl.Texture2dProgram

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WallClockTimeWidget : Widget {

    private val fontSize = 64
    val format = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private val textPaint = Paint()
    private val textBitmap: Bitmap
    private val bitmapCanvas: Canvas

    private val glres = ThreadLocal<GLResources>()

    init {
        textPaint.textSize = fontSize.toFloat()
        textPaint.isFakeBoldText = false
        textPaint.isAntiAlias = true
        textPaint.setARGB(0xff, 0xff, 0xff, 0xff)
        textPaint.typeface = Typeface.MONOSPACE

        // one pixel of margin on each side of the text
        val bn = 2
        // The pattern always yields 12 characters and the typeface is monospace, so the width
        // measured for Date(0) fits any time.
        val bw = textPaint.measureText(format.format(Date(0))).toInt()
        textBitmap = Bitmap.createBitmap(bw + bn, fontSize + bn, Bitmap.Config.ARGB_8888)
        bitmapCanvas = Canvas(textBitmap)
    }

    override fun initGL(width: Int, height: Int) {
        val textureId = GlUtil.createTexture(textBitmap, 0)
        val texProgram = Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D)
        val rh = height / 8f
        // Quad height is an eighth of the surface height (90 for 720), and its width keeps the
        // bitmap's aspect ratio so the text is not stretched.
        val rw = rh * (textBitmap.width / textBitmap.height.toFloat())
        val posX = 0.5f * rw
        val posY = 0.5f * rh
        val rect = Sprite2d(Drawable2d(Drawable2d.Prefab.RECTANGLE))
        rect.setScale(rw, rh)
        rect.setPosition(posX, posY)
        rect.setTexture(textureId)
        val displayProjectionMatrix = FloatArray(16)
        Matrix.orthoM(displayProjectionMatrix, 0, 0f, width.toFloat(), 0f, height.toFloat(), -1f, 1f)
        glres.set(GLResources(textureId, texProgram, rect, displayProjectionMatrix))
    }

    override fun nextFrame(frame: AVFrame) {
        // wcts is read as milliseconds and formatted in the default time zone.
        val timeText = format.format(Date(frame.wcts))
        textBitmap.eraseColor(Color.argb(0, 0xff, 0xff, 0xff))
        // The baseline sits at 1 + 0.75 × 64 = 49 pixels inside the 66-pixel-high bitmap.
        bitmapCanvas.drawText(timeText, 1f, 1f + 0.75f * fontSize, textPaint)
    }

    override fun draw() {
        val glres = this.glres.get() ?: return
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glres.textureId)
        // Rewrites the texture in place on every draw, which needs the bitmap to keep the size it
        // had when initGL created the texture.
        GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, textBitmap)
        GlUtil.checkGlError("bitmap to texture")
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        glres.rect.draw(glres.texProgram, glres.displayProjectionMatrix)
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    override fun destroyGL() {
        val glres = this.glres.get() ?: return
        this.glres.remove()
        glres.texProgram.release()
        GLES20.glDeleteTextures(1, intArrayOf(glres.textureId), 0)
    }

    private class GLResources(
        val textureId: Int,
        val texProgram: Texture2dProgram,
        val rect: Sprite2d,
        val displayProjectionMatrix: FloatArray
    )
}
