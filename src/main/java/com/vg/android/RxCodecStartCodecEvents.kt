/*
 * Runs once per subscription. It hooks the codec's callbacks to the emitter and registers a
 * cancellation that stops the codec, detaches the callback and, through finally, releases the
 * codec even if stop throws. Only then does it start the codec.
 */
package com.vg.android

import android.media.MediaCodec
import rx.Emitter
import rx.functions.Action1

internal class RxCodecStartCodecEvents(private val codec: MediaCodec) : Action1<Emitter<CodecEvent>> {
    override fun call(emitter: Emitter<CodecEvent>) {
        val callback = RxCodecStartCodecCallback(emitter)
        codec.setCallback(callback)

        emitter.setCancellation {
            RxCodec.log.debug("stop and release codec {}@{}", codec.name, Integer.toHexString(System.identityHashCode(codec)))
            try {
                codec.stop()
                codec.setCallback(null)
            } finally {
                codec.release()
            }
        }
        RxCodec.log.debug("startCodec {}@{}", codec.name, Integer.toHexString(System.identityHashCode(codec)))
        codec.start()

    }
}
