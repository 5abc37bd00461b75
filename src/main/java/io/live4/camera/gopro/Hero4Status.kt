/*
 * Holds a camera's status and settings as two integer-keyed maps filled by Gson from JSON, and
 * reads them through a GpControlJs schema that turns names into numeric ids. Every getter first
 * asks gpc for an id, then converts the raw map value with Utils.toInt or Utils.toLong. Instances
 * must come from statusFromJson, which attaches gpc after parsing; any getter called before that
 * throws because gpc is still unset. Equality and hashing use only the two maps.
 */
package io.live4.camera.gopro

import com.google.common.base.Objects
import com.google.gson.Gson
import com.vg.util.Utils

import io.live4.camera.FPS
import io.live4.camera.VideoResolution
import io.live4.camera.VideoStandard

class Hero4Status : GoproStatus {

    /**
     * Gson skips transient fields, so gpc is never read from or written to JSON and has to be
     * assigned after deserialization.
     */
    @Transient
    private lateinit var gpc : GpControlJs

    /**
     * Status values are typed Any because the JSON can hold mixed value types; Utils.toInt or
     * toLong normalizes them on each read.
     */
    private val status = LinkedHashMap<Int, Any>()
    private val settings = LinkedHashMap<Int, Long>()

    fun getSdCard(): Int {
        return Utils.toInt(status[gpc.sdCardId])
    }

    /**
     * Finds the schema mode whose value equals the current mode and maps its path_segment to the
     * enum, with "photo" also giving Setup. A null modes array, no matching mode or an unlisted
     * segment all yield UNKNOWN.
     */
    override val goproMode: GoproMode get() {
        val mode = mode
        for (m in gpc.modes ?: arrayOf<GpControlJs.Mode>()) {
            if (m != null && mode == m.value) {
                return when (m.path_segment ?: "") {
                    "broadcast" -> GoproMode.Broadcast
                    "photo" -> GoproMode.Setup
                    "setup" -> GoproMode.Setup
                    "video" -> GoproMode.Video
                    "multi_shot" -> GoproMode.Multishot
                    "playback" -> GoproMode.Playback
                    "audio" -> GoproMode.Audio

                    else -> GoproMode.UNKNOWN
                }
            }
        }
        return GoproMode.UNKNOWN
    }

    fun getModeName(): String? {
        val mode = mode
        for (m in gpc.modes ?: arrayOf<GpControlJs.Mode>()) {
            if (m != null && mode == m.value) {
                return m.display_name
            }
        }
        return null
    }

    /**
     * Three-level lookup: the matching mode, then its "default_sub_mode" setting, then the option
     * whose value equals subMode. Returns null as soon as any level has no match, without checking
     * later modes.
     */
    override val subModeName: String? get() {
        val mode = mode
        val subMode = subMode
        for (m in gpc.modes ?: arrayOf<GpControlJs.Mode>()) {
            if (m != null && mode == m.value) {
                for (s in m.settings ?: arrayOf()) {
                    if ("default_sub_mode" == s?.path_segment) {
                        for (o in s?.options ?: arrayOf()) {
                            if (o != null && subMode == o.value) {
                                return o.display_name
                            }
                        }
                        return null
                    }
                }
                return null
            }
        }
        return null
    }

    val internalBatteryLevel: Int
        get() = Utils.toInt(status[gpc.findStatusId("system", "internal_battery_level")])

    val remainingVideoTime: Int
        get() = Utils.toInt(status[gpc.findStatusId("storage", "remaining_video_time")])

    val streamSupported: Int
        get() = Utils.toInt(status[gpc.findStatusId("stream", "supported")])

    val streamEnabled: Int
        get() = Utils.toInt(status[gpc.findStatusId("stream", "enable")])

    val secondaryStreamWindowSize: Int
        get() = Utils.toInt(settings[gpc.secondaryStreamWindowSizeId])

    /**
     * Fails with a NullPointerException if the schema defines no bitrate setting.
     */
    val streamBitRate: Int
        get() = Utils.toInt(settings[gpc.bitrateSetting!!.id])

    val isHot: Boolean
        get() = Utils.toInt(status[gpc.findStatusId("system", "system_hot")]) == 1

    val isBusy: Boolean
        get() = Utils.toInt(status[gpc.findStatusId("system", "system_busy")]) == 1

    /**
     * Passes -1 as the fallback for when the poll interval is absent or unparseable.
     */
    val nextPollMsec: Long
        get() = Utils.toLong(status[gpc.findStatusId("system", "next_poll_msec")], -1L)

    fun gpc(): GpControlJs {
        return gpc
    }

    /**
     * Reads the same stream/enable status as streamEnabled; any nonzero value counts as a live
     * preview.
     */
    override fun hasLivePreview(): Boolean {
        return Utils.toInt(status[gpc.findStatusId("stream", "enable")]) != 0
    }

    // -------- Status...

    override val videos: Int get() {
        return Utils.toInt(status[gpc.numVideosId])
    }

    override val isRecording: Boolean
        get() {
            val encodingActiveId = gpc.encodingActiveId
            return Utils.toInt(status[encodingActiveId]) != 0
        }

    override val seconds: Int
        get() = Utils.toInt(status[gpc.videoProgressCounterId])

    override val secondsRemaining: Int
        get() = Utils.toInt(status[gpc.remainingVideoTimeId])


    // -------- Settings...

    private fun resInt(): Int {
        return Utils.toInt(settings[gpc.videoResolutionId])
    }

    override val videoResolution: VideoResolution
        get() = gpc.resFromInt(resInt())

    override val fps: FPS
        get() = gpc.fpsFromInt(fpsInt())

    private fun fpsInt(): Int {
        return Utils.toInt(settings[gpc.videoFpsId])
    }

    override val mode: Int
        get() = Utils.toInt(status[gpc.findStatusId("app", "mode")])

    override val subMode: Int
        get() = Utils.toInt(status[gpc.findStatusId("app", "sub_mode")])

    /**
     * A schema without a "protune" setting under video makes this false rather than failing; the
     * same holds for "eis" below.
     */
    override val isProtuneEnabled: Boolean get() {
        val setting = gpc.findSetting("video", "protune")
        return setting != null && Utils.toInt(settings[setting.id]) != 0
    }

    override val isStabilizationEnabled: Boolean
        get() {
            val setting = gpc.findSetting("video", "eis")
            return setting != null && Utils.toInt(settings[setting.id]) != 0
        }

    /**
     * The stored number is used directly as an ordinal, so a value of 1 gives the second
     * VideoStandard constant and a value outside the enum's range throws.
     */
    override val videoStandard: VideoStandard
        get() = VideoStandard.values()[videoFormatInt()]

    private fun videoFormatInt(): Int {
        return Utils.toInt(settings[gpc.formatSetting!!.id])
    }

    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        // Comparing javaClass means a subclass instance never equals a Hero4Status, even with
        // identical maps.
        if (obj == null || javaClass != obj.javaClass) {
            return false
        }
        val that = obj as Hero4Status
        return Objects.equal(status, that.status) &&
                Objects.equal(settings, that.settings)
    }

    /**
     * Hashes the same two maps that equals compares, so equal objects get equal hash codes.
     */
    override fun hashCode(): Int {
        return Objects.hashCode(status, settings)
    }

    override fun toString(): String {
        return "Hero4Status{" +
                "status=" + status +
                ", settings=" + settings +
                "}"
    }

    companion object {

        /**
         * Parses the JSON, then sets the schema on the result; returning before the assignment
         * would leave every getter unusable.
         */
        fun statusFromJson(gson: Gson, json: String, gpc: GpControlJs): Hero4Status {
            val status = gson.fromJson(json, Hero4Status::class.java)
            status.gpc = gpc
            return status
        }
    }
}
