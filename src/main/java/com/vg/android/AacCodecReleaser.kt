/*
 * Releases a finished AAC encoder, first clearing the shared RxCodec.AUDIO_CODEC reference that
 * AacEncoderFactory sets.
 */
package com.vg.android

import android.media.MediaCodec
import io.live4.transcoder.releaseCodec
import rx.functions.Action1

internal object AacCodecReleaser : Action1<MediaCodec> {

    override fun call(t: MediaCodec?) {
        RxCodec.AUDIO_CODEC.set(null)
        RxCodec.log.debug("closing aac codec")
        releaseCodec(t!!)
    }

}
