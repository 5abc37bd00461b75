/*
 * Identifies a camera model from a firmware version string and answers the capability questions
 * used to choose broadcast settings. fromVersion picks the model from the first six characters,
 * and the three methods below use the enum constant it returns.
 */
package io.live4.camera.gopro

enum class GoproModel {
    H3_WHITE, // HD3.01.x
    H3_SILVER, // HD3.02.x
    H3_BLACK, // HD3.03.x
    H3_PLUS_SILVER, // HD3.10.x
    H3_PLUS_BLACK, // HD3.11.x
    HERO, // HD3.20.x
    HERO_PLUS_LCD, // HD3.21.x
    HERO_PLUS, // HD3.22.x
    H4_BLACK, // HD4.02
    H4_SILVER, // HD4.01
    H4_SESSION, // HX1.01
    HERO_2018, // H18.01
    H5_BLACK, // HD5.02
    H5_SESSION, // HD5.03
    H6_BLACK, // HD6.01
    H7_WHITE,// H18.02
    H7_SILVER,// H18.03
    H7_BLACK, // HD7.01
    UNKNOWN;

    companion object {
        /**
         * A version shorter than six characters makes substring throw. For example, "HD7.02.01"
         * cuts to "HD7.02", finds no exact match and falls through to H7_BLACK. "H18.04.00" gives
         * UNKNOWN.
         */
        fun fromVersion(version: String): GoproModel {
            val v = version.substring(0, 6)
            return when (v) {
                "HD3.01" -> H3_WHITE
                "HD3.09" -> H3_WHITE
                "HD3.02" -> H3_SILVER
                "HD3.03" -> H3_BLACK
                "HD3.10" -> H3_PLUS_SILVER
                "HD3.11" -> H3_PLUS_BLACK
                "HD3.20" -> HERO
                "HD3.21" -> HERO_PLUS_LCD
                "HD3.22" -> HERO_PLUS
                "HD4.01" -> H4_SILVER
                "HD4.02" -> H4_BLACK
                "HD5.02" -> H5_BLACK
                "HD5.03" -> H5_SESSION
                "HD6.01" -> H6_BLACK
                "HD7.01" -> H7_BLACK
                "HX1.01" -> H4_SESSION
                "H18.01" -> HERO_2018
                "H18.02" -> H7_WHITE
                "H18.03" -> H7_SILVER // hero7 silver
                else -> {
                    when {
                        // Any HD7 code other than HD7.01 maps to H7_BLACK. Other unlisted prefixes
                        // map to UNKNOWN.
                        v.startsWith("HD7") -> H7_BLACK
                        else -> UNKNOWN
                    }
                }
            }
        }

    }

    /**
     * This is false for the H3, HERO and H4 families. It is true for every other constant,
     * including UNKNOWN, HERO_2018 and the H5, H6 and H7 models.
     */
    fun canBroadcastOnly(): Boolean = when (this) {
        H3_WHITE -> false
        H3_SILVER -> false
        H3_BLACK -> false
        H3_PLUS_SILVER -> false
        H3_PLUS_BLACK -> false
        HERO -> false
        HERO_PLUS_LCD -> false
        HERO_PLUS -> false
        H4_SILVER -> false
        H4_BLACK -> false
        H4_SESSION -> false
        else -> true
    }


    /**
     * For H5_BLACK with want720p=true, the result is false even when broadcast-only is wanted. For
     * H6_BLACK or H7_BLACK with want720p=true, it is true even when it is not wanted. H7_WHITE and
     * H7_SILVER are not forced, so they follow wantBroadcastOnly.
     */
    fun willBroadcastOnly(wantBroadcastOnly: Boolean, want720p: Boolean): Boolean {
        val forcedForH5ToSkip128kbps = want720p && (this == H5_BLACK || this == H5_SESSION)
        val forcedForH6AndH7 = want720p && (this == H6_BLACK || this == H7_BLACK)
        val wants = canBroadcastOnly() && !forcedForH5ToSkip128kbps && wantBroadcastOnly
        return wants || forcedForH6AndH7
    }

    fun can720p(): Boolean {
        return when (this) {
            H5_BLACK -> true
            H5_SESSION -> true
            else -> false
        }
    }

}
