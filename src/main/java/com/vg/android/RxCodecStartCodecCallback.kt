/*
 * Bridges MediaCodec's asynchronous callbacks into an Rx emitter. Each input, output or
 * format-change callback becomes a new CodecEvent, whose action is the callback's name, carrying
 * the codec and the index, BufferInfo or format. The event is pushed with onNext. These action
 * strings are what the input-ready, output-ready and format-logging handlers compare against. A
 * codec error is logged and ends the stream through emitter.onError.
 */
package com.vg.android

import android.media.MediaCodec
import android.media.MediaFormat
import rx.Emitter

internal class RxCodecStartCodecCallback(private val emitter: Emitter<CodecEvent>) : MediaCodec.Callback() {
    override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
        RxCodec.log.trace("{} {}", "onInputBufferAvailable", index)
        val event = CodecEvent()
        event.action = "onInputBufferAvailable"
        event.codec = codec
        event.index = index
        emitter.onNext(event)
    }

    override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
        // The guard skips building the BufferInfo string with RxCodec.str when trace logging is
        // off.
        if (RxCodec.log.isTraceEnabled) {
            RxCodec.log.trace("{} {} {}", "onOutputBufferAvailable", index, RxCodec.str(info))
        }
        val event = CodecEvent()
        event.action = "onOutputBufferAvailable"
        event.codec = codec
        event.index = index
        event.bufferInfo = info
        emitter.onNext(event)
    }

    override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
        RxCodec.log.error("{} {}", "onError", e.toString(), e)
        emitter.onError(e)
    }

    override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
        RxCodec.log.trace("{} {}", "onOutputFormatChanged", format)
        val event = CodecEvent()
        event.action = "onOutputFormatChanged"
        event.codec = codec
        event.format = format
        emitter.onNext(event)
    }
}
