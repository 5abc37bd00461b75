/*
 * Builds timed PCM audio frames as a running fold, where the seed frame, matched by identity,
 * marks the start of the stream.
 */
package io.live4.camera.pilot

import com.vg.live.video.AVFrame

import io.live4.camera.LRVProfile

import java.nio.ByteBuffer

import rx.functions.Func2

class PcmAudioFrame(private val initial: AVFrame, private val p: LRVProfile) : Func2<AVFrame, ByteBuffer, AVFrame> {

    override fun call(prev: AVFrame, buffer: ByteBuffer): AVFrame {
        val audio = AVFrame("A", 0, buffer.remaining())
        // the first frame starts at zero, each following one right after the previous
        audio.pts = if (prev === initial) {
            0
        } else {
            prev.pts + prev.duration
        }
        // Dividing by 2 and by the channel count gives samples per channel, e.g. 4096 bytes in
        // stereo give 4096 / 2 / 2 = 1024.
        audio.duration = (buffer.remaining() / 2 / p.audioChannels).toLong()
        audio.timescale = p.audioSampleRate.toLong()
        audio.set_data(buffer)
        return audio
    }
}
