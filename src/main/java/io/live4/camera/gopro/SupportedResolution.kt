/*
 * Picks the camera mode closest to a requested one by scoring each candidate on frame rate and
 * pixel area. Both axes are rescaled to 0..1 using the extremes of the FPS and VideoResolution
 * enums, computed once when the object initialises, so neither axis outweighs the other. Profile
 * keys for LRV modes are parsed into FpsRes values, which nearest can then search by that
 * distance.
 */
package io.live4.camera.gopro

import com.google.common.annotations.VisibleForTesting
import io.live4.camera.FPS
import io.live4.camera.FpsRes
import io.live4.camera.LRVProfile
import io.live4.camera.VideoResolution
import io.live4.camera.VideoStandard

/**
 * Finds the nearest supported fps/resolution mode.
 */
object SupportedResolution {

    private val resolutions = VideoResolution.values().filter { it.width > 0 && it.height > 0 }
    private val resAreas = resolutions.map { it.height * it.width }
    private val minRes = resAreas.minOrNull() ?: 640 * 480
    /**
     * Scale factor that maps any area into 0..1; resolutions with a non-positive width or height
     * are left out of the min/max range.
     */
    private val resNorm = 1.0 / ((resAreas.maxOrNull() ?: 640 * 480) - minRes)

    private val fpsValues = FPS.values().filter { it.den > 0 && it.num > 0 }.map { it.num.toDouble() / it.den }
    private val minFps = fpsValues.minOrNull() ?: 12.5
    private val fpsNorm = 1.0 / ((fpsValues.maxOrNull() ?: 12.5) - minFps)

    fun allSupportedLRVs(profileMap: Map<String, LRVProfile>): List<FpsRes> {
        return profileMap.entries
            .asSequence()
            .map { it.key }
            .filter { it.endsWith("LRV") }
            .map(SupportedResolution::fpsResFromProfileKey)
            .toList()
    }

    private fun toDouble(fps: FPS): Double {
        return fps.num.toDouble() / fps.den
    }

    /**
     * The distance between two modes
     */
    fun dist(src: FpsRes, dst: FpsRes): Double {
        val srcFpsNorm = (toDouble(src.fps) - minFps) * fpsNorm
        val dstFpsNorm = (toDouble(dst.fps) - minFps) * fpsNorm
        val srcArea = ((height(src.res) * src.res.width) - minRes) * resNorm
        val dstArea = ((height(dst.res) * dst.res.width) - minRes) * resNorm
        val res = listOf("Super", "Cinema")
        // Small bonus when both modes share the Super or Cinema suffix and a small penalty when
        // only one has it, e.g. Super against a plain mode adds 0.0001, enough to break near ties
        // without outweighing real differences.
        val superCinemaPenalty = res.sumOf {
            val srcSuper = src.res.name.endsWith(it)
            val dstSuper = dst.res.name.endsWith(it)
            if (srcSuper && dstSuper) -0.0001
            else if (srcSuper || dstSuper) 0.0001
            else 0.0
        }
        return Math.sqrt(((srcFpsNorm - dstFpsNorm) * (srcFpsNorm - dstFpsNorm)) + ((srcArea - dstArea) * (srcArea - dstArea))) +
            superCinemaPenalty
    }

    private fun height(srcres: VideoResolution): Int {
        return srcres.height
    }

    @VisibleForTesting
    fun fpsResFromProfileKey(key: String): FpsRes {
        // Key is comma-separated fps, resolution and standard; a key with fewer than three fields,
        // or an unknown enum name, throws.
        val ss = key.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return FpsRes.fpsRes(FPS.valueOf(ss[0]), VideoResolution.valueOf(ss[1]), VideoStandard.valueOf(ss[2]))
    }

    fun nearest(current: FpsRes, list: Collection<FpsRes>): FpsRes? {
        var res: FpsRes? = null
        var d = Double.POSITIVE_INFINITY
        list.forEach { candidate ->
            val distance = dist(current, candidate)
            // The strict comparison keeps the first of equally distant candidates, and an empty
            // list returns null.
            if (distance < d) {
                res = candidate
                d = distance
            }
        }
        return res
    }
}
