/*
 * Builds a camera status snapshot from a list of command/status pairs and exposes it through
 * ICameraStatus. statusFromCSV creates a fresh instance and checks each pair against every known
 * command code to set the enum and flag fields. A second pass over the same list derives the
 * recording time, the recording state, the resolution and the frame rate. The resolution and frame
 * rate come from the FpsRes entry whose index matches the video-size status. All setters are
 * private, so after construction only the companion factory writes state.
 */
package io.live4.camera.pilot

import com.vg.util.Utils

import io.live4.camera.FPS
import io.live4.camera.ICameraStatus
import io.live4.camera.VideoResolution
import io.live4.camera.VideoStandard
import io.live4.camera.pilot.api.BinarySetter
import io.live4.camera.pilot.api.CmdStatusValue
import io.live4.camera.pilot.api.CyclicRecord
import io.live4.camera.pilot.api.Exposure
import io.live4.camera.pilot.api.GSensor
import io.live4.camera.pilot.api.IntGetter
import io.live4.camera.pilot.api.Language
import io.live4.camera.pilot.api.Mode
import io.live4.camera.pilot.api.PhotoSize
import io.live4.camera.pilot.api.VideoSize

class PilotStatus : ICameraStatus {

    var isHdr: Boolean = false
        private set
    var isMotionDetection: Boolean = false
        private set
    var isRecordAudio: Boolean = false
        private set
    var isDateStamp: Boolean = false
        private set
    var isAutorecord: Boolean = false
        private set
    var isNetworkMode: Boolean = false
        private set
    var isParkingMode: Boolean = false
        private set
    override var isRecording: Boolean = false
        private set
    var photoSize: PhotoSize = PhotoSize.UNDEFINED
        private set
    var videoSize: VideoSize = VideoSize.UNDEFINED
        private set
    var cyclicRecord: CyclicRecord = CyclicRecord.UNDEFINED
        private set
    var exposure: Exposure = Exposure.UNDEFINED
        private set
    var gSensor: GSensor = GSensor.UNDEFINED
        private set
    var language: Language = Language.UNDEFINED
        private set
    override var seconds: Int = 0
        private set

    private var _mode: Mode = Mode.UNDEFINED

    /**
     * Reported as the ordinal of the internal Mode enum, so the interface sees a plain Int.
     */
    override val mode: Int
        get() = _mode.ordinal

    /**
     * Fixed values: secondsRemaining and subMode always report -1 and videos always reports 0,
     * whatever the parsed data says.
     */
    override val secondsRemaining: Int
        get() = -1
    override val subMode: Int
        get() = -1
    override val videos: Int
        get() = 0

    override fun hasLivePreview(): Boolean = true

    override var videoResolution: VideoResolution = VideoResolution.Undefined
        private set

    override var fps: FPS = FPS.Undefined
        private set

    /**
     * The frame rate is rounded up to a whole number, and PAL is chosen when that number is a
     * multiple of 25. For example, 30000/1001 gives 29.97, which rounds up to 30; 30 % 25 = 5, so
     * the result is NTSC, while 25/1 gives PAL.
     */
    override val videoStandard: VideoStandard get() =
            if (Math.ceil((fps.num.toDouble()).div(fps.den)).toInt() % 25 == 0) VideoStandard.PAL else VideoStandard.NTSC


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The comparison is on the exact runtime class, so a subclass instance never equals a
        // PilotStatus.
        if (other?.javaClass != javaClass) return false
        other as PilotStatus
        if (isHdr != other.isHdr) return false
        if (isMotionDetection != other.isMotionDetection) return false
        if (isRecordAudio != other.isRecordAudio) return false
        if (isDateStamp != other.isDateStamp) return false
        if (isAutorecord != other.isAutorecord) return false
        if (isNetworkMode != other.isNetworkMode) return false
        if (isParkingMode != other.isParkingMode) return false
        if (isRecording != other.isRecording) return false
        if (seconds != other.seconds) return false
        if (photoSize != other.photoSize) return false
        if (videoSize != other.videoSize) return false
        if (cyclicRecord != other.cyclicRecord) return false
        if (exposure != other.exposure) return false
        if (gSensor != other.gSensor) return false
        if (language != other.language) return false
        if (mode != other.mode) return false
        // Equal only when both the resolution and the fps also match.
        return !(videoResolution != other.videoResolution || fps != other.fps)

    }

    /**
     * Uses the usual multiply-by-31 chain over the same fields that equals compares, with booleans
     * counted as 1 or 0, so equal snapshots hash alike.
     */
    override fun hashCode(): Int {
        var result = photoSize.hashCode()
        result = 31 * result + videoSize.hashCode()
        result = 31 * result + cyclicRecord.hashCode()
        result = 31 * result + exposure.hashCode()
        result = 31 * result + gSensor.hashCode()
        result = 31 * result + language.hashCode()
        result = 31 * result + (if (isHdr) 1 else 0)
        result = 31 * result + (if (isMotionDetection) 1 else 0)
        result = 31 * result + (if (isRecordAudio) 1 else 0)
        result = 31 * result + (if (isDateStamp) 1 else 0)
        result = 31 * result + (if (isAutorecord) 1 else 0)
        result = 31 * result + (if (isNetworkMode) 1 else 0)
        result = 31 * result + (if (isParkingMode) 1 else 0)
        result = 31 * result + mode
        result = 31 * result + (if (isRecording) 1 else 0)
        result = 31 * result + seconds
        result = 31 * result + videoResolution.hashCode()
        result = 31 * result + fps.hashCode()
        return result
    }


    /**
     * Prints one field per line and shows booleans as ON or OFF.
     */
    override fun toString(): String {
        return "PilotStatus2{" +
                "\n mode=" + mode +
                ",\n photoSize=" + photoSize +
                ",\n videoSize=" + videoSize +
                ",\n cyclicRecord=" + cyclicRecord +
                ",\n ev=" + exposure +
                ",\n gSensor=" + gSensor +
                ",\n language=" + language +
                ",\n hdr=" + (if (isHdr) "ON" else "OFF") +
                ",\n motionDetection=" + (if (isMotionDetection) "ON" else "OFF") +
                ",\n recordAudio=" + (if (isRecordAudio) "ON" else "OFF") +
                ",\n dateStamp=" + (if (isDateStamp) "ON" else "OFF") +
                ",\n autorecord=" + (if (isAutorecord) "ON" else "OFF") +
                ",\n networkMode=" + (if (isNetworkMode) "ON" else "OFF") +
                ",\n parkingMode=" + (if (isParkingMode) "ON" else "OFF") +
                ",\n recording=" + (if (isRecording) "ON" else "OFF") +
                ",\n seconds=" + seconds +
                ",\n res=" + videoResolution +
                ",\n fps=" + fps +
                "}"
    }

    companion object {
        /**
         * A later pair with the same command overwrites an earlier one. Every status string must
         * parse as an Int, and enum-coded statuses must be valid ordinals. Otherwise parsing
         * throws and no status is returned.
         */
        fun statusFromCSV(availableFpsRes: List<Pilot.FpsRes>, csvs: List<CmdStatusValue>): PilotStatus {
            val status = PilotStatus()
            csvs.forEach {
                val cmd = it.cmd
                // Parsed for every pair, including pairs whose command matches none of the codes
                // below, so any non-numeric status aborts the whole parse.
                val value = it.status.toInt()
                if (cmd == "2002") status.videoSize = VideoSize.values()[value]
                if (cmd == "1002") status.photoSize = PhotoSize.values()[value]
                if (cmd == "2003") status.cyclicRecord = CyclicRecord.values()[value]
                if (cmd == "2005") status.exposure = Exposure.values()[value]
                if (cmd == "2011") status.gSensor = GSensor.values()[value]
                if (cmd == "3008") status.language = Language.values()[value]
                if (cmd == BinarySetter.HDR.cmd) status.isHdr = value == 1
                if (cmd == BinarySetter.MOTION_DETECTION.cmd) status.isMotionDetection = value == 1
                if (cmd == BinarySetter.RECORD_AUDIO.cmd) status.isRecordAudio = value == 1
                if (cmd == BinarySetter.DATESTAMP.cmd) status.isDateStamp = value == 1
                if (cmd == BinarySetter.AUTORECORD.cmd) status.isAutorecord = value == 1
                if (cmd == BinarySetter.NETWORK_MODE.cmd) status.isNetworkMode = value == 1
                if (cmd == BinarySetter.PARKING_MODE.cmd) status.isParkingMode = value == 1
                // This flag is provisional, because it is overwritten after the loop from recTime.
                if (cmd == IntGetter.CURRENT_RECORD_TIME.cmd) status.isRecording = value == 1
            }
            // Seconds come from the value field, not the status, of the first record-time pair
            // that has a non-null value. When there is no such pair, seconds is 0.
            val seconds = csvs.filter { IntGetter.CURRENT_RECORD_TIME.cmd == it.cmd && it.value != null }.map { Utils.toInt(it.value) }.firstOrNull() ?: 0
            // Reads the status of that same pair. A non-numeric status counts as 0 here instead of
            // throwing.
            val recTime = csvs.filter { IntGetter.CURRENT_RECORD_TIME.cmd == it.cmd && it.value != null }.map { it.status.toIntOrNull() ?: 0 }.firstOrNull() ?: 0

            // The video size setting selects the available fps/resolution entry by its index
            val fpsRes = csvs.filter { "2002" == it.cmd }.mapNotNull {
                // A non-numeric status falls back to index 0.
                val index = it.status.toIntOrNull() ?: 0
                availableFpsRes.filter { it.index == index }
            }.flatten().firstOrNull()
            status.seconds = seconds
            // Recording is true whenever the record-time status is nonzero. For example, "1" gives
            // true, while "0" or a missing pair gives false.
            status.isRecording = recTime != 0
            status.videoResolution = fpsRes?.let { res(it) } ?: VideoResolution.Undefined
            // Only 30 and 60 map to known rates; any other frame rate, or a null one, becomes
            // Undefined.
            status.fps =
                    when (fpsRes?.frameRate) {
                        30 -> FPS.FPS30
                        60 -> FPS.FPS60
                        else -> FPS.Undefined
                    }

            return status
        }

        /**
         * Chooses by height alone, except that height 480 is split by width. Width 848 gives WVGA,
         * and any other width, including null, gives 640x480. A null resolution or any unlisted
         * height maps to Undefined.
         */
        fun res(vr: Pilot.FpsRes): VideoResolution {
            return when (vr.resolution?.height) {
                1080 -> VideoResolution.VideoResolution1080
                720 -> VideoResolution.VideoResolution720
                480 -> if (vr.resolution?.width == 848) VideoResolution.VideoResolutionWVGA else VideoResolution.VideoResolution640x480
                else -> VideoResolution.Undefined
            }
        }
    }

}
