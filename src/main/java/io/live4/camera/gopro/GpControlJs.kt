/*
 * Models the camera's gpControl JSON description, which Gson parses into nested arrays of modes,
 * settings, options, status groups, services and commands. Lookups walk those arrays by
 * path_segment or name and return null at the first missing level. The lazy Setting properties
 * cache the results of findSetting, and the URL builders and id getters reuse those cached
 * settings. Setting.url and the services turn an id and a chosen option value into camera HTTP
 * URLs. The fps and resolution converters map between option values and FPS or VideoResolution
 * through each option's display_name.
 */
package io.live4.camera.gopro

import com.google.gson.Gson
import com.vg.util.Utils
import io.live4.camera.FPS
import io.live4.camera.VideoResolution

class GpControlJs {

    class Field(var id: Int, var name: String?, var levels: Array<String?>?)

    class Group(var group: String?, var fields: Array<Field?>?)

    class Status(var groups: Array<Group?>?)

    class Option(var display_name: String?, var value: Int) {
    }

    class Setting(var path_segment: String?,
                  var display_name: String?,
                  var id: Int,
                  var options: Array<Option?>?
    ) {
        /**
         * Needs an exact match with display_name and returns the first one found. Returns null if
         * options is null or no option matches.
         */
        fun getOptionByDisplayName(name: String): Option? {
            return options?.firstOrNull { name == it?.display_name }
        }

        fun url(value: Int): String {
            // Builds a setting-change URL from this setting's id and an option value, so id 2 and
            // value 9 give .../setting/2/9. The value is not checked against options.
            return "http://${BacPacUrls.CameraAddress}:8080/gp/gpControl/setting/$id/$value"
        }

    }

    class Mode(var path_segment: String?,
               var display_name: String?,
               var value: Int,
               var settings: Array<Setting?>?
    ) {

        /**
         * Any path segment not listed here, including null, maps to UNKNOWN.
         */
        fun toGoproMode(): GoproMode =
            when (path_segment) {
                "broadcast" -> GoproMode.Broadcast
                "audio" -> GoproMode.Audio
                "photo" -> GoproMode.Photo
                "setup" -> GoproMode.Setup
                "video" -> GoproMode.Video
                "multi_shot" -> GoproMode.Multishot
                "playback" -> GoproMode.Playback
                else -> {
                    GoproMode.UNKNOWN
                }

            }
    }

    class Service(
        var version: Int,
        var description: String?,
        var url: String?
    ) {
    }

    /**
     * Each service stays null when the JSON omits it. The preview URL builders prefer the _v2
     * entries over the older ones.
     */
    class Services() {
        var live_stream_start_v2: Service? = null
        var live_stream_stop_v2: Service? = null
        var live_stream_start: Service? = null
        var live_stream_stop: Service? = null
        var media_list: Service? = null
        var media_metadata: Service? = null
        var platform_auth: Service? = null
        var fw_update: Service? = null
    }

    class Command(var key: String?,
                  var display_name: String?,
                  var url: String?,
                  var widget_type: String?
    ) {
    }

    companion object {
        /**
         * Gson maps JSON keys onto properties by name, so the snake_case property names must match
         * the camera's JSON keys exactly.
         */
        fun fromJson(gson: Gson, json: String): GpControlJs {
            return gson.fromJson(json, GpControlJs::class.java)
        }
    }

    var version: Double = 0.0
    var services: Services? = null
    var info: GpControlInfo? = null
    var status: Status? = null
    var commands: Array<Command?>? = null
    var modes: Array<Mode?>? = null

    fun findSetting(mode: String, setting: String): Setting? {
        // Returns null if modes is null, if no mode has this path_segment, or if that mode has no
        // settings.
        val mode = modes?.firstOrNull { it?.path_segment == mode } ?: return null
        val settings = mode.settings ?: return null
        return settings.firstOrNull { setting == it?.path_segment }
    }

    /**
     * Walks status, then groups, then the named group, then its fields, then the named field. Any
     * missing level returns null instead of throwing.
     */
    fun findStatusId(groupName: String, fieldName: String): Int? {
        val status = status ?: return null
        val groups = status.groups ?: return null
        val group = groups.firstOrNull { groupName == it?.group } ?: return null
        val fields = group.fields ?: return null
        val field = fields.firstOrNull { fieldName == it?.name } ?: return null
        val id = field.id
        return id
    }

    /**
     * -1 stands for a setting that is absent from the JSON.
     */
    private fun id(setting: Setting?) = setting?.id ?: -1

    val videoResolutionId: Int
        get() = id(resSetting)

    val videoFpsId: Int
        get() = id(fpsSetting)

    val protuneId: Int
        get() = id(protuneSetting)

    fun videoFormatUrl(value: Int) = formatSetting?.url(value)

    fun videoResolutionUrl(value: Int) = resSetting?.url(value)

    fun videoFPSUrl(value: Int) = fpsSetting?.url(value)

    fun streamBitRateUrl(value: Int) = bitrateSetting?.url(value)

    fun streamWindowSizeUrl(value: Int) = streamWindowSizeSetting?.url(value)

    val secondaryStreamWindowSizeId: Int
        get() = id(streamWindowSizeSetting)

    fun disableProtuneUrl() = protuneSetting?.url(0)

    fun aspectRatioUrl(value: Int) = aspectRatioSetting?.url(value)

    /**
     * Parses each option's display_name into an FPS and returns the value of the first match.
     * Returns -1 when the fps setting or a matching option is absent.
     */
    fun fpsToInt(fps: FPS) = fpsSetting
        ?.options
        ?.firstOrNull { FPS.fpsFromName(it?.display_name) == fps }
        ?.value ?: -1

    fun resToInt(res: VideoResolution) = resSetting
        ?.options
        ?.firstOrNull { VideoResolution.resolutionFromName(it?.display_name) == res }
        ?.value ?: -1

    /**
     * When no option carries this value, a null name is passed to FPS.fpsFromName.
     */
    fun fpsFromInt(fpsInt: Int): FPS
        = FPS.fpsFromName(fpsSetting
        ?.options
        ?.firstOrNull { it?.value == fpsInt }
        ?.display_name
    )

    fun resFromInt(resInt: Int): VideoResolution
        = VideoResolution.resolutionFromName(resSetting
            ?.options
            ?.firstOrNull { it?.value == resInt }
            ?.display_name
    )

    /**
     * When live_stream_start_v2 exists, the URL is port 8080 plus its path. Otherwise the code
     * uses live_stream_start on the address's default port.
     */
    fun restartPreviewUrl() =
        services?.live_stream_start_v2?.let { "http://${BacPacUrls.CameraAddress}:8080" + it.url }
            ?: "http://${BacPacUrls.CameraAddress}" + services?.live_stream_start?.url

    fun stopPreviewUrl() =
        services?.live_stream_stop_v2?.let { "http://${BacPacUrls.CameraAddress}:8080" + it.url }
            ?: "http://${BacPacUrls.CameraAddress}" + services?.live_stream_stop?.url

    fun getMode(goproMode: GoproMode): Mode? {

        // associateBy keeps the last mode when two modes share a path_segment.
        val map = modes?.associateBy { it?.path_segment } ?: return null

        return when (goproMode) {
            GoproMode.Audio -> map["audio"]
            GoproMode.Photo -> map["photo"]
            GoproMode.Setup -> map["setup"]
            GoproMode.Video -> map["video"]
            GoproMode.Broadcast -> map["broadcast"]
            GoproMode.Playback -> map["playback"]
            GoproMode.Multishot -> map["multi_shot"]
            // Burst and Timelapse resolve to the same multi_shot mode as Multishot.
            GoproMode.Burst -> map["multi_shot"]
            GoproMode.Timelapse -> map["multi_shot"]
            else -> null
        }
    }

    fun getModeByValue(value: Int) = modes?.firstOrNull { it?.value == value }

    /**
     * Each lazy setting is computed once, on first read. Changes to modes after that point are not
     * reflected.
     */
    val formatSetting: Setting? by lazy { findSetting("setup", "video_format") }

    val resSetting: Setting? by lazy { findSetting("video", "resolution") }

    val aspectRatioSetting: Setting? by lazy { findSetting("video", "aspect_ratio") }

    val fpsSetting: Setting? by lazy { findSetting("video", "fps") }

    val protuneSetting: Setting? by lazy { findSetting("video", "protune") }

    val bitrateSetting: Setting? by lazy { findSetting("setup", "stream_bit_rate") }

    val streamWindowSizeSetting: Setting? by lazy { findSetting("setup", "stream_window_size") }

    val windowSizeSetting: Setting? by lazy { findSetting("broadcast", "window_size") }

    //Status...

    val sdCardId: Int by lazy { Utils.toInt(findStatusId("storage", "sd_status"), -1) }

    /**
     * Like the other status ids, this is resolved once on first read, with -1 given to Utils.toInt
     * as the fallback when the group or field is missing.
     */
    val videoProgressCounterId: Int by lazy { Utils.toInt(findStatusId("video", "video_progress_counter"), -1) }

    val encodingActiveId: Int by lazy { Utils.toInt(findStatusId("system", "encoding_active"), -1) }

    val numVideosId: Int by lazy { Utils.toInt(findStatusId("storage", "num_total_videos"), -1) }

    val remainingVideoTimeId: Int by lazy { Utils.toInt(findStatusId("storage", "remaining_video_time"), -1) }

    /**
     * Options whose display_name is null are dropped. The result is an empty array when the fps
     * setting or its options are missing.
     */
    val fpsNames: Array<String> by lazy {
        fpsSetting?.options?.mapNotNull { it?.display_name }?.toTypedArray() ?: emptyArray<String>()
    }

    val resolutionNames: Array<String> by lazy {
        resSetting?.options?.mapNotNull { it?.display_name }?.toTypedArray() ?: emptyArray<String>()
    }

}
