/*
 * Contract for overlays that are set up, fed frames, drawn and released.
 */
package io.live4.widgets

import com.vg.live.video.AVFrame

interface Widget {

    fun initGL(width: Int, height: Int)

    fun nextFrame(frame: AVFrame)

    fun draw()

    fun destroyGL()
}
