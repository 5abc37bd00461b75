/*
 * Holds the parameters of an LRV video track (hex-encoded SPS and PPS, a frame rate as an exact
 * fraction, audio sample rate and channel count, an AAC hex string and a frame size) and builds
 * instances from fixed tables. guessLRVProfile chooses the frame rate and SPS string from three
 * inputs: the camera model, the recording frame rate, and whether the recording's aspect ratio is
 * under 1.5. It returns null for any combination it has no entry for. The two named factories
 * return fixed profiles and need no recording details. Every factory uses the same PPS string and
 * 2 audio channels at 48000 Hz, and leaves resolution null.
 */
package io.live4.camera

import io.live4.camera.gopro.GoproModel
import org.jcodec.common.model.Rational
import org.jcodec.common.model.Size

/**
 * All fields are mutable and default to null or 0, so a profile can also be created empty and
 * filled in one field at a time.
 */
class LRVProfile(
    var ppsHex: String? = null,
    var spsHex: String? = null,
    var fps: Rational? = null,
    var audioSampleRate: Int = 0,
    var audioChannels: Int = 0,
    var aacHex: String? = null,
    var resolution: Size? = null
) {

    companion object {
        /**
         * The single PPS string that every factory below pairs with whichever SPS string it
         * selects.
         */
        const val ppsHex_default = "EE3C80"
        /**
         * SPS strings whose names carry a frame size and frame rate; guessLRVProfile draws from
         * this set only for H3_PLUS_SILVER.
         */
        const val spsHex_LRV_320x240_25 =
            "4D40159A640A0FD80B7010101400004B00000EA60390000A6B00014D43BBCB8C80005358000A6A1DDE5C3B84422821"
        const val spsHex_LRV_320x240_30 =
            "4D40159A640A0FD80B7010101400000FA40003A98390000AAF000155CDBBCB8C80005578000AAE6DDE5C3B84422821"
        const val spsHex_LRV_432x240_15 =
            "4D40159A640D8FD80B7010101400000FA40001D4C390000AAF000155CDBBCB8C80005578000AAE6DDE5C3B84422864"
        const val spsHex_LRV_432x240_25 =
            "4D40159A640D8FD80B7010101400004B00000EA60390000A6B00014D43BBCB8C80005358000A6A1DDE5C3B84422864"
        const val spsHex_LRV_432x240_30 =
            "4D40159A640D8FD80B7010101400000FA40003A98390000AAF000155CDBBCB8C80005578000AAE6DDE5C3B84422864"

        /**
         * A separate set of SPS strings, written in lowercase hex, used only by the H3_WHITE
         * branch; unlike the set above it has no 15 fps entry.
         */
        const val white_spsHex_LRV_320x240_25 =
            "4d40159a628283f6022000007d0000186a1c800047700008ed3dde5c6400023b80004769eef2e1dc22114108"
        const val white_spsHex_LRV_320x240_30 =
            "4d40159a628283f6022000007d20001d4c1c80004940000927cdde5c6400024a0000493e6ef2e1dc22114108"
        const val white_spsHex_LRV_432x240_25 =
            "4d40159a628363f6022000007d0000186a1c800047700008ed3dde5c6400023b80004769eef2e1dc22114320"
        const val white_spsHex_LRV_432x240_30 =
            "4d40159a628363f6022000007d20001d4c1c80004940000927cdde5c6400024a0000493e6ef2e1dc22114320"

        /**
         * Rates are kept as exact fractions: 60000/1001 is about 59.94, 30000/1001 about 29.97 and
         * 15000/1001 about 14.99.
         */
        val _5994fps = Rational(60000, 1001)// 59.94fps

        val _2997fps = Rational(30000, 1001)
        val _1499fps = Rational(15000, 1001)
        /**
         * Whole-number rates written over 1000 rather than 1, so 60000/1000 equals exactly 60.
         */
        val _60fps = Rational(60000, 1000)
        val _30fps = Rational(30000, 1000)

        val _25fps = Rational(25, 1)
        val _50fps = Rational(50, 1)

        /**
         * Returns null for any model other than the two handled, and for any recording rate
         * missing from that model's table. For example, FPS60 maps to 29.97 and FPS50 to 25.
         */
        fun guessLRVProfile(
            resolution: VideoResolution,
            recordFps: FPS,
            model: GoproModel
        ): LRVProfile? {
            var fps: Rational? = null
            var aacHex: String? = null
            var is4by3 = resolution.width.toDouble() / resolution.height < 1.5
            // This starting value survives only where a branch sets no SPS, which among the
            // branches shown is FPS120 with VideoResolutionWVGA.
            var spsHex = spsHex_LRV_432x240_30
            when (model) {
                GoproModel.H3_PLUS_SILVER -> {
                    when (recordFps) {
                        // FPS120 ignores is4by3: WVGA gets 29.97 with the default 432x240 SPS, and
                        // every other resolution gets 14.99 with the 15 fps SPS.
                        FPS.FPS120 -> {
                            if (resolution == VideoResolution.VideoResolutionWVGA) {
                                fps = _2997fps
                            } else {
                                fps = _1499fps
                                spsHex = spsHex_LRV_432x240_15
                            }
                        }
                        FPS.FPS60 ->
                            if (is4by3) {
                                fps = _2997fps
                                spsHex = spsHex_LRV_320x240_30
                            } else {
                                fps = _2997fps
                                spsHex = spsHex_LRV_432x240_30
                            }
                        FPS.FPS50 ->
                            if (is4by3) {
                                fps = _25fps
                                spsHex = spsHex_LRV_320x240_25
                            } else {
                                fps = _25fps
                                spsHex = spsHex_LRV_432x240_25
                            }
                        FPS.FPS30 ->
                            if (is4by3) {
                                fps = _2997fps
                                spsHex = spsHex_LRV_320x240_30
                            } else {
                                fps = _2997fps
                                spsHex = spsHex_LRV_432x240_30
                            }
                        FPS.FPS25 -> if (is4by3) {
                            fps = _25fps
                            spsHex = spsHex_LRV_320x240_25
                        } else {
                            fps = _25fps
                            spsHex = spsHex_LRV_432x240_25
                        }
                        // FPS100 gives the same result as FPS50 and FPS25: 25 fps with the SPS
                        // chosen by is4by3.
                        FPS.FPS100 ->
                           if (is4by3) {
                                fps = _25fps
                                spsHex = spsHex_LRV_320x240_25
                            } else {
                                fps = _25fps
                                spsHex = spsHex_LRV_432x240_25
                            }
                        else ->
                            return null
                    }
                }
                GoproModel.H3_WHITE -> {
                    // H3_WHITE has no FPS120 or FPS100 entry, so those recording rates return null
                    // for this model.
                    when (recordFps) {
                        FPS.FPS60 -> if (is4by3) {
                            fps = _2997fps
                            spsHex = white_spsHex_LRV_320x240_30
                        } else {
                            fps = _2997fps
                            spsHex = white_spsHex_LRV_432x240_30
                        }
                        FPS.FPS50 -> if (is4by3) {
                            fps = _25fps
                            spsHex = white_spsHex_LRV_320x240_25
                        } else {
                            fps = _25fps
                            spsHex = white_spsHex_LRV_432x240_25
                        }
                        FPS.FPS30 -> if (is4by3) {
                            fps = _2997fps
                            spsHex = white_spsHex_LRV_320x240_30
                        } else {
                            fps = _2997fps
                            spsHex = white_spsHex_LRV_432x240_30
                        }
                        FPS.FPS25 -> if (is4by3) {
                            fps = _25fps
                            spsHex = white_spsHex_LRV_320x240_25
                        } else {
                            fps = _25fps
                            spsHex = white_spsHex_LRV_432x240_25
                        }
                        else -> return null
                    }
                }
                else -> return null
            }

            // aacHex is still null here because no branch assigns it.
            return LRVProfile(
                ppsHex = ppsHex_default,
                spsHex = spsHex,
                fps = fps,
                audioChannels = 2,
                audioSampleRate = 48_000,
                aacHex = aacHex,
                resolution = null
            )
        }

        /**
         * Gives the same values that guessLRVProfile returns for H3_PLUS_SILVER at FPS30 or FPS60
         * with a recording ratio under 1.5.
         */
        fun profile_LRV_320x240_30(): LRVProfile {
            return LRVProfile(
                ppsHex = ppsHex_default,
                spsHex = spsHex_LRV_320x240_30,
                fps = _2997fps,
                audioChannels = 2,
                audioSampleRate = 48_000,
                aacHex = null,
                resolution = null
            )
        }

        /**
         * Gives the same values that guessLRVProfile returns for H3_PLUS_SILVER at FPS30 or FPS60
         * with a wider recording.
         */
        fun profile_LRV_432x240_30(): LRVProfile {
            return LRVProfile(
                ppsHex = ppsHex_default,
                spsHex = spsHex_LRV_432x240_30,
                fps = _2997fps,
                audioChannels = 2,
                audioSampleRate = 48_000,
                aacHex = null,
                resolution = null
            )
        }
    }
}
