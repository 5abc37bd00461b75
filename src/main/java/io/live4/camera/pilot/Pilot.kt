/*
 * Builds LRVProfile objects and parses a capability XML Document into FpsRes entries. Each profile
 * gets fixed hex parameter-set strings, a frame-rate constant and mono audio at 32000. profile
 * picks the hex tables by VideoResolution and then sets the rate from FPS; the two internal
 * helpers are fixed shortcuts. parseAvailableFpsRes pairs the i-th Name, Index, Size and FrameRate
 * elements by position, so the document must list them in matching order. No state is kept between
 * calls, and each call builds a new object.
 */
package io.live4.camera.pilot

import com.google.common.base.Preconditions
import com.vg.live.video.Dimension
import com.vg.util.Utils
import io.live4.camera.FPS
import io.live4.camera.LRVProfile
import io.live4.camera.VideoResolution
import org.w3c.dom.Document

object Pilot {

    internal val ppsHex_1280x720_60 = "EE3C80"
    internal val ppsHex_1280x720_30 = "EE3C80"
    internal val ppsHex_1920x1080_30 = "EE3CB0"
    internal val ppsHex_640x480_30 = "EE3C80"
    internal val ppsHex_848x480_30 = "EE3C80"
    internal val ppsHex_848x480_60 = "EE3C80"

    /**
     * profile reads only the _30 strings whatever FPS is passed; the 1280x720 _60 pair is reached
     * only through profile_1280x720_60.
     */
    internal val spsHex_1280x720_60 = "4D001F8DA502802DD0800001F40000EA6002"
    internal val spsHex_1280x720_30 = "4D001F8DA502802DD0800001F40000753002"
    internal val spsHex_1920x1080_30 = "640029AC1B4A0780227E58400000FA00003A9801"
    internal val spsHex_640x480_30 = "4D001F8DA50501ED0800001F400007530020"
    internal val spsHex_848x480_30 = "4D001F8DA506A1ED0800001F400007530020"
    internal val spsHex_848x480_60 = "4D001F8DA506A1ED0800001F40000EA60020"

    /**
     * Sets the 60 fps tables directly rather than calling profile, since profile always uses the
     * _30 tables.
     */
    internal fun profile_1280x720_60() : LRVProfile {
        val p = LRVProfile()
        p.ppsHex = ppsHex_1280x720_60
        p.spsHex = spsHex_1280x720_60
        p.fps = LRVProfile._60fps
        p.audioSampleRate = 32000
        p.audioChannels = 1
        return p
    }

    internal fun profile_1280x720_30() : LRVProfile {
        return profile(VideoResolution.VideoResolution720, FPS.FPS30)
    }

    /**
     * Resolution alone chooses the SPS/PPS pair, and fps only changes p.fps. For example,
     * (VideoResolution1080, FPS60) gives the 1920x1080_30 strings with LRVProfile._60fps.
     */
    fun profile(res: VideoResolution, fps: FPS) : LRVProfile {
        val p = LRVProfile()
        when (res) {
            VideoResolution.VideoResolution720 -> {
                p.ppsHex = ppsHex_1280x720_30
                p.spsHex = spsHex_1280x720_30
            }
            VideoResolution.VideoResolution640x480 -> {
                p.ppsHex = ppsHex_640x480_30
                p.spsHex = spsHex_640x480_30
            }
            VideoResolution.VideoResolution1080 -> {
                p.ppsHex = ppsHex_1920x1080_30
                p.spsHex = spsHex_1920x1080_30
            }

            VideoResolution.VideoResolutionWVGA -> {
                p.ppsHex = ppsHex_848x480_30
                p.spsHex = spsHex_848x480_30
            }
            // Undefined, and any resolution without tables here, is rejected, so every returned
            // profile has SPS and PPS set.
            else -> {
                throw IllegalArgumentException("unknown resolution " + res)
            }
        }
        // This default stays for any FPS other than FPS30 and FPS60, because the empty else branch
        // leaves it untouched.
        p.fps = LRVProfile._30fps
        when (fps) {
            FPS.FPS30 -> {
                p.fps = LRVProfile._30fps
            }
            FPS.FPS60 -> {
                p.fps = LRVProfile._60fps
            }
            else -> {}
        }
        p.audioSampleRate = 32000
        p.audioChannels = 1
        return p
    }

    /**
     * checkState throws IllegalStateException when there are no Name elements or the four tag
     * counts differ. Each lookup searches the whole document, not the children of one parent
     * element.
     */
    internal fun parseAvailableFpsRes(doc: Document) : List<FpsRes>{
        val nn = doc.getElementsByTagName("Name")
        val ni = doc.getElementsByTagName("Index")
        val ns = doc.getElementsByTagName("Size")
        val nf = doc.getElementsByTagName("FrameRate")
        val count = nn.length
        Preconditions.checkState(count > 0)
        Preconditions.checkState(count == ni.length)
        Preconditions.checkState(count == ns.length)
        Preconditions.checkState(count == nf.length)
        return (0 until count).map {
            FpsRes().also { result ->
                result.name = Utils.text(nn.item(it))
                result.index = Utils.toInt(Utils.text(ni.item(it)))
                // Size holds width and height separated by a non-digit, e.g. "1280x720"
                val resolution = Utils.text(ns.item(it)).split("[^0-9]".toRegex(), 2).map { it.toInt() }
                // With a limit of 2, the split yields at most two parts. A Size with no separator
                // yields one part, so reading index 1 throws.
                result.resolution = Dimension(resolution[0], resolution[1])
                result.frameRate = Utils.toInt(Utils.text(nf.item(it)))
            }
        }
    }

    /**
     * Mutable holder that parseAvailableFpsRes fills field by field; until then the fields hold
     * null or 0.
     */
    class FpsRes {
        var name: String? = null
        var index: Int = 0
        var resolution: Dimension? = null
        var frameRate: Int = 0
    }
}
