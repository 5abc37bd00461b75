package io.live4.camera.pilot

import java.nio.ByteBuffer

import rx.functions.Func1

class AudioBufferSizeFilter(private val parsed: ParsedFrames) : Func1<ByteBuffer, Boolean> {

    // drops (and releases) audio buffers whose size is not a multiple of the sample rate
    override fun call(b: ByteBuffer): Boolean {
        // With a sample rate of 8000, 16000 bytes passes and 16001 is dropped.
        if (b.remaining() % parsed.profile.audioSampleRate != 0) {
            PilotCamera.log.warn("weird audio buffer size {}", b.remaining())
            // A buffer that is filtered out reaches no later stage, so it is released here.
            parsed.camera.allocator.release(b)
            return false
        }
        return true
    }
}
