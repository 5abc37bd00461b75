/*
 * Creates, configures and starts an AAC-LC encoder from the bit rate, channel count, sample rate
 * and maximum input size. It publishes the encoder in RxCodec.AUDIO_CODEC before returning it.
 */
package com.vg.android

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import rx.functions.Func0

internal class AacEncoderFactory(
        val bitRate: Int,
        val channels: Int,
        val sampleRate: Int,
        val bufferSize: Int
) : Func0<MediaCodec> {

    override fun call(): MediaCodec {
        val audioCodec = MediaCodec.createEncoderByType("audio/mp4a-latm")
        val mediaFormat = MediaFormat()

        mediaFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm")
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels)
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate)
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize)

        // configure must come before start; no surface or crypto is used.
        audioCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        audioCodec.start()

        // Set only after start succeeds; AacCodecReleaser clears it.
        RxCodec.AUDIO_CODEC.set(audioCodec)
        return audioCodec
    }

}
