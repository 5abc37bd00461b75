/*
 * Downmixes 16-bit stereo PCM carried by codec events to mono, in place. It then replaces the
 * event's format with a mono raw-audio format at the same sample rate. Events in any other format
 * are returned unchanged.
 */
package com.vg.android

import android.media.AudioFormat
import android.media.MediaFormat
import io.live4.transcoder.inplaceStereoToMono
import io.live4.transcoder.is16BitStereo
import rx.functions.Func1

class RxCodecStereoToMono() : Func1<CodecEvent, CodecEvent> {
    /**
     * Built on the first stereo event and reused for all later ones, so its sample rate is taken
     * from that first event.
     */
    var monoFormat: MediaFormat? = null
    override fun call(frame: CodecEvent): CodecEvent {
        val formatTmp = frame.format
        if(is16BitStereo(formatTmp)) {
            val frameData = frame.data
            inplaceStereoToMono(frameData!!)
            if(monoFormat == null) {
                monoFormat = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_RAW,
                    frame.format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                    1
                )
                monoFormat!!.setInteger(
                    MediaFormat.KEY_PCM_ENCODING,
                    AudioFormat.ENCODING_PCM_16BIT)
            }
            frame.format = monoFormat!!
        }
        return frame
    }
}
