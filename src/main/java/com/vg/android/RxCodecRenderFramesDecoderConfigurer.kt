/*
 * Creates a decoder through RxCodec.mainProfileDecoder and configures it to render onto the pair's
 * surface with the pair's format. It passes no crypto and flags 0, which means decoder mode, and
 * returns the codec without starting it.
 */
package com.vg.android

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import java.util.concurrent.Callable

class RxCodecRenderFramesDecoderConfigurer(private val p: Pair<Surface, MediaFormat>) : Callable<MediaCodec> {
    override fun call(): MediaCodec {
        val codec = RxCodec.mainProfileDecoder()
        val (surface, mediaFormat) = p
        RxCodec.log.debug("surface is valid {}", surface.isValid)
        codec.configure(mediaFormat, surface, null, 0)
        return codec
    }
}
