/*
 * Builds the decoder setup pair for a frame: a MediaFormat derived from the frame by
 * RxCodec.mediaFormatFromFrame, and a Surface over the preview SurfaceTexture.
 */
package com.vg.android

import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.view.Surface
import com.vg.live.video.AVFrame
import rx.functions.Func1

class RxCodecRenderFramesFormatter(private val surfaceTexture: SurfaceTexture) : Func1<AVFrame, Pair<Surface, MediaFormat>> {
    override fun call(frame: AVFrame): Pair<Surface, MediaFormat> {
        RxCodec.log.debug("preview combineLatest {} {}", surfaceTexture, frame)
        val format = RxCodec.mediaFormatFromFrame(frame)
        RxCodec.log.debug("format {}", format)
        // Each call wraps the same SurfaceTexture in a new Surface instance.
        return Pair<Surface, MediaFormat>(Surface(surfaceTexture), format)
    }
}
