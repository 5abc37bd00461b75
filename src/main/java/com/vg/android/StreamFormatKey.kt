/*
 * Builds a grouping key from a decoded event's output format: its sample rate paired with its
 * channel count, for example 44100 to 2.
 */
package com.vg.android

import android.media.MediaFormat
import rx.functions.Func1

internal object StreamFormatKey : Func1<CodecEvent, Pair<Int, Int>> {

    override fun call(event: CodecEvent): Pair<Int, Int> {
        val sampleRate = event.format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        val channels = event.format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

        return sampleRate to channels
    }

}
