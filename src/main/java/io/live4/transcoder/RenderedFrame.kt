/*
 * Holds an AVFrame together with the OutputSurface kept as its decoderSurface.
 */
package io.live4.transcoder

import com.vg.live.video.AVFrame
import io.live4.gl.OutputSurface

class RenderedFrame(val frame: AVFrame, val decoderSurface: OutputSurface)
