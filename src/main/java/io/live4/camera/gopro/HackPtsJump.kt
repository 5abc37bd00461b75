/*
 * Rewrites frame timestamps in place. Video and audio are tracked separately, each with its own
 * last raw pts, last gap between frames and running offset. Frames that are neither video nor
 * audio pass through unchanged.
 */
package io.live4.camera.gopro

import com.vg.live.video.AVFrame

/**
 * Keeps pts increasing when the timeline jumps back by more than a second: later frames are shifted by an offset.
 */
class HackPtsJump(private var vpts: Long = -1, private var apts: Long = -1,
                  private var aduration: Long = 0, private var vduration: Long = 0,
                  private var voffset: Long = 0, private var aoffset: Long = 0) {
    /**
     * With timescale 1000, last vpts 10000 and gap 40, a frame at pts 500 is a 9500 jump, so
     * voffset grows by 10040 and the frame becomes 10540.
     */
    fun nextFrame(f: AVFrame): AVFrame {
        if (f.isVideo) {
            if (vpts != -1L && (vpts - f.pts) > f.timescale ) { // > 1s jump
                log.debug("Video pts jump detected {} ({}) {} ({})", vpts.hmsms(f.timescale), vpts, f.hmsms(), f.pts)
                // On a jump the previous gap is kept, since the backward difference is not a
                // usable duration.
                voffset += vpts + vduration
            } else if (vpts != -1L) {
                vduration = f.pts - vpts
            }
            // Frames without a duration take the last observed gap, which is 0 until two frames of
            // that kind have been seen.
            if (f.duration == 0L) f.duration = vduration
            // The raw pts is stored before the offset is added, so later jumps are measured
            // against unshifted timestamps.
            vpts = f.pts
            f.pts += voffset
        } else if (f.isAudio) {
            if (apts != -1L && (apts - f.pts) > f.timescale ) { // > 1s jump
                log.debug("Audio pts jump detected {} ({}) {} ({})", apts.hmsms(f.timescale), apts, f.hmsms(), f.pts)
                aoffset += apts + aduration
            } else if (apts != -1L) {
                aduration = f.pts - apts
            }
            if (f.duration == 0L) f.duration = aduration
            apts = f.pts
            f.pts += aoffset
        }
        return f
    }
}
