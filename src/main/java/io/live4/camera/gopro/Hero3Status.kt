/*
 * Decodes a fixed-layout binary status block from the camera into a mutable object and exposes it
 * through the GoproStatus properties. goproStructFromBytes wraps the raw bytes in a ByteBuffer,
 * and readStruct fills every field in declaration order. The derived properties then turn flag
 * bits, the packed playback time and table indices into VideoStandard, GoproMode, FPS and
 * VideoResolution values. The companion tables convert index bytes to FPS and VideoResolution
 * values and back. equals and hashCode use the same raw fields, so two statuses decoded from
 * identical bytes are equal.
 */
package io.live4.camera.gopro

import io.live4.and
import io.live4.camera.FPS
import io.live4.camera.ICameraFullStatus
import io.live4.camera.VideoResolution
import io.live4.camera.VideoStandard

import java.nio.ByteBuffer
import java.util.Arrays

/**
 * Fields stay at zero until readStruct fills them and remain mutable afterwards, so an instance
 * used as a hash key must not be re-read while it is stored.
 */
class Hero3Status : GoproStatus {

    // --- Status fields in the order of the binary struct read by readStruct ---
    var ok: Byte = 0
    /**
     * Raw mode byte: goproMode maps 0 to 3 to a mode, and mode returns the byte unchanged as an
     * Int.
     */
    var _mode: Byte = 0
    var micMode: Byte = 0
    var defaultMode: Byte = 0
    var spotMeter: Byte = 0
    var timeLapse: Byte = 0
    var autoPowerOff: Byte = 0
    var fov: Byte = 0
    var picres: Byte = 0
    var vidResRate: Byte = 0
    var audioInputMode: Byte = 0
    var playbackMode: Byte = 0
    var playbackPosition: Int = 0 // DWORD: hours, minutes and seconds in the top three bytes
    var sound: Byte = 0
    var led: Byte = 0
    var flags: Byte = 0 // bit flags: 0x1 preview active, 0x2 live feed, 0x4 up/down,
    // 0x8 one button mode, 0x10 OSD, 0x20 NTSC/PAL
    var batteryLevel: Byte = 0
    var usbMode: Byte = 0
    var mem: Short = 0 // -1 if the SD card is missing
    var npics: Short = 0
    var secsremaining: Short = 0 // 0 if the SD card is full
    var nvids: Short = 0
    var recording: Byte = 0 // non-zero while recording
    var flags2: Byte = 0 // 0x2 Protune, 0x4 preview available, 0x8 SD error,
    // 0x10 OTA FW update mode, 0x20 OTA cancelled, 0x40 Low Light, 0x80 Color
    var unknown6 = ByteArray(14)
    var batt2: Byte = 0
    var unknown7 = ByteArray(4)
    var vidres: Byte = 0 // index into resValues
    var _fps: Byte = 0 // index into fpsValues

    fun isLiveFeed(): Boolean {
        return flags.hasFlag(IS_LIVE_FEED)
    }

    fun isPreviewActive(): Boolean {
        return flags.hasFlag(IS_PREVIEW_ACTIVE)
    }

    /**
     * Only bit 0x20 decides the standard: flags 0x22 gives PAL and 0x02 gives NTSC.
     */
    override val videoStandard: VideoStandard
        get() = if ((flags and NTSC_PAL) == 0) VideoStandard.NTSC else VideoStandard.PAL

    override val secondsRemaining: Int
        get() = secsremaining.toInt()

    fun isSDError(): Boolean {
        return flags2.hasFlag(IS_SDERROR)
    }

    fun isPreviewAvailable(): Boolean {
        return flags2.hasFlag(IS_PREVIEW_AVAILABLE)
    }

    override val isProtuneEnabled: Boolean
        get() = flags2.hasFlag(PROTUNE)
    override val isStabilizationEnabled: Boolean
        get() = false

    /**
     * The signed byte is widened as is, so a raw 0xFF reads as -1 here.
     */
    val internalBatteryLevel: Int
        get() = batteryLevel.toInt()

    override val videos: Int
        get() = nvids.toInt()

    /**
     * Any non-zero byte counts as recording, negative values included.
     */
    override val isRecording: Boolean
        get() = recording.toInt() != 0

    // Top three bytes of playbackPosition hold hours, minutes and seconds
    override val seconds: Int
        get() = (playbackPosition and -0x1000000 shr 24) * 60 * 60 + (playbackPosition and 0xFF0000 shr 16) * 60 + (playbackPosition and 0xff00 shr 8)

    /**
     * vidres values outside 0..11 come back as VideoResolution.Undefined through resFromByte.
     */
    override val videoResolution: VideoResolution
        get() = resFromByte(vidres)

    /**
     * The status block carries no sub-mode, so this is fixed at 0 and subModeName at null.
     */
    override val subMode: Int get() {
        return 0
    }

    /**
     * An instance that was never filled has _mode 0 and so reports Video.
     */
    override val goproMode: GoproMode
        get() = when (_mode) {
            0.toByte() -> GoproMode.Video
            1.toByte() -> GoproMode.Photo
            2.toByte() -> GoproMode.Burst
            3.toByte() -> GoproMode.Timelapse
            else -> GoproMode.UNKNOWN
        }

    override val subModeName: String? get() {
        return null
    }

    override val fps: FPS get() {
        return fpsFromByte(_fps)
    }

    override val mode: Int
        get() = _mode.toInt()

    /**
     * The checks run in order, so a zero secsremaining reports Full even when mem is -1. Example:
     * mem -1 with secs 40 gives Missing, and mem 0 with secs -5 gives Undefined. Any other
     * combination is OK.
     */
    fun sdCardStatus(): ICameraFullStatus.SDCardStatus {
        val mem = mem
        val secs = secsremaining

        if(secs == 0.toShort())
            return ICameraFullStatus.SDCardStatus.Full

        if(mem == (-1).toShort())
            return ICameraFullStatus.SDCardStatus.Missing

        if(mem<=0 && secs<=0)
            return ICameraFullStatus.SDCardStatus.Undefined

        return ICameraFullStatus.SDCardStatus.OK
    }

    /**
     * Follows the preview-active bit 0x1 of flags, not the preview-available bit in flags2.
     */
    override fun hasLivePreview(): Boolean {
        return isPreviewActive()
    }

    /**
     * Consumes 52 bytes from the buffer's current position, in the buffer's own byte order. If
     * fewer bytes remain, ByteBuffer throws BufferUnderflowException, and the fields read before
     * that point keep their new values.
     */
    fun readStruct(wrap: ByteBuffer) {
        ok = wrap.get()
        _mode = wrap.get()
        micMode = wrap.get()
        defaultMode = wrap.get()
        spotMeter = wrap.get()
        timeLapse = wrap.get()
        autoPowerOff = wrap.get()
        fov = wrap.get()
        picres = wrap.get()
        vidResRate = wrap.get()
        audioInputMode = wrap.get()
        playbackMode = wrap.get()
        // In big-endian order, the first of these four bytes becomes the hours byte that seconds
        // and time() decode.
        playbackPosition = wrap.getInt()
        sound = wrap.get()
        led = wrap.get()
        flags = wrap.get()
        batteryLevel = wrap.get()
        usbMode = wrap.get()
        mem = wrap.getShort()
        npics = wrap.getShort()
        secsremaining = wrap.getShort()
        nvids = wrap.getShort()
        recording = wrap.get()
        flags2 = wrap.get()
        wrap.get(unknown6)
        batt2 = wrap.get()
        wrap.get(unknown7)
        vidres = wrap.get()
        _fps = wrap.get()
    }

    /**
     * Most bytes print signed, but vidResRate, playbackMode and both flag bytes go through the
     * imported and with 255 to show unsigned values. fps prints the decoded FPS value rather than
     * the raw index.
     */
    override fun toString(): String {
        return "{ok: " + ok.toInt() + ", mode: " + _mode.toInt() + ", micMode: " + micMode
                .toInt() + ", defaultMode: " + defaultMode.toInt() + ", spotMeter: " + spotMeter.toInt() + ", timeLapse: " + timeLapse
                .toInt() + ", autoPowerOff: " + autoPowerOff.toInt() + ", fov: " + fov.toInt() + ", picres: " + picres
                .toInt() + ", vidResRate: " + (vidResRate and 255) + ", audioInputMode: " + audioInputMode
                .toInt() + ", playBackMode: " + (playbackMode and 255) + ", playbackPosition: " + time(playbackPosition) + ", sound: " + sound
                .toInt() + ", led: " + led.toInt() + ", flags: " + Integer.toBinaryString((flags and 255)) + ", batteryLevel: " + batteryLevel
                .toInt() + ", usbMode: " + usbMode.toInt() + ", mem: " + mem.toInt() + ", npics: " + npics.toInt() + ", secsremaining: " + secsremaining
                .toInt() + ", nvids: " + nvids.toInt() + ", recording: " + recording.toInt() + ", flags2: " + Integer.toBinaryString((flags2 and 255)) + ", unknown6: " + Arrays
            .toString(unknown6) + ", batt2: " + batt2.toInt() + ", unknown7: " + Arrays.toString(unknown7) + ", vidres: " + vidres
                .toInt() + ", fps: " + fps + "}"
    }

    /**
     * Mixes the same 29 fields that equals compares, so equal objects hash alike. Bytes and shorts
     * are added as signed values, and the arrays contribute by content through Arrays.hashCode.
     */
    override fun hashCode(): Int {
        val prime = 31
        var result = 1
        result = prime * result + audioInputMode
        result = prime * result + autoPowerOff
        result = prime * result + batt2
        result = prime * result + batteryLevel
        result = prime * result + defaultMode
        result = prime * result + flags
        result = prime * result + flags2
        result = prime * result + fov
        result = prime * result + _fps
        result = prime * result + led
        result = prime * result + mem
        result = prime * result + micMode
        result = prime * result + secsremaining
        result = prime * result + _mode
        result = prime * result + npics
        result = prime * result + nvids
        result = prime * result + ok
        result = prime * result + picres
        result = prime * result + playbackMode
        result = prime * result + playbackPosition
        result = prime * result + recording
        result = prime * result + sound
        result = prime * result + spotMeter
        result = prime * result + timeLapse
        result = prime * result + Arrays.hashCode(unknown6)
        result = prime * result + Arrays.hashCode(unknown7)
        result = prime * result + usbMode
        result = prime * result + vidResRate
        result = prime * result + vidres
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false
        // Requiring the exact runtime class means only Hero3Status instances can compare equal.
        if (javaClass != other.javaClass) return false
        val other = other as Hero3Status
        if (audioInputMode != other.audioInputMode) return false
        if (autoPowerOff != other.autoPowerOff) return false
        if (batt2 != other.batt2) return false
        if (batteryLevel != other.batteryLevel) return false
        if (defaultMode != other.defaultMode) return false
        if (flags != other.flags) return false
        if (flags2 != other.flags2) return false
        if (fov != other.fov) return false
        // Compares the raw FPS index byte, like the comparisons around it.
        if (_fps != other._fps) return false
        if (led != other.led) return false
        if (mem!= other.mem) return false
        if (micMode != other.micMode) return false
        if (secsremaining != other.secsremaining) return false
        if (_mode != other._mode) return false
        if (npics != other.npics) return false
        if (nvids != other.nvids) return false
        if (ok != other.ok) return false
        if (picres != other.picres) return false
        if (playbackMode != other.playbackMode) return false
        if (playbackPosition != other.playbackPosition) return false
        if (recording != other.recording) return false
        if (sound != other.sound) return false
        if (spotMeter != other.spotMeter) return false
        if (timeLapse != other.timeLapse) return false
        // Compared element by element, because == on ByteArray compares references.
        if (!Arrays.equals(unknown6, other.unknown6)) return false
        if (!Arrays.equals(unknown7, other.unknown7)) return false
        if (usbMode != other.usbMode) return false
        if (vidResRate != other.vidResRate) return false
        if (vidres != other.vidres) return false
        return true
    }

    companion object {
        // Bits of flags
        val NTSC_PAL = 0x20
        val ON_SCREEN_DISPLAY_OSD = 0x10
        val ONE_BUTTON_MODE = 0x08
        val UP_DOWN = 0x04
        val IS_LIVE_FEED = 0x02

        val IS_PREVIEW_ACTIVE = 0x01

        // Bits of flags2
        val PROTUNE = 0x02

        val IS_PREVIEW_AVAILABLE = 0x04

        val IS_SDERROR = 0x08

        val OTA_FW_UPDATE_MODE = 0x10

        val OTA_CANCELLED = 0x20

        val LOW_LIGHT = 0x40
        val COLOR = 0x80

        /**
         * Example: 0x01020300 gives hours 1, minutes 2 and seconds 3, printed as 01:02:03, and the
         * low byte is dropped. The seconds property decodes the same value as 3600 + 120 + 3 =
         * 3723. String.format uses the default locale.
         */
        private fun time(playbackPosition: Int): String {
            val hours = playbackPosition and -0x1000000 shr 24
            val minutes = playbackPosition and 0xFF0000 shr 16
            val seconds = playbackPosition and 0xff00 shr 8
            return String.format("%02d:%02d:%02d", hours, minutes, seconds)
        }

        private fun padBinaryTo32(s0: String): String {
            val diff = 32 - s0.length

            return if (diff > 0) {
                val sb = StringBuilder()

                for (i in 0..<diff) {
                    sb.append('0')
                }
                sb.append(s0).toString()
            } else {
                s0
            }
        }

        private fun toInt(b: ByteArray): Int {
            return ((b[0] and 0xFF) shl 24) or ((b[1] and 0xFF) shl 16) or ((b[2] and 0xFF) shl 8) or ((b[3] and 0xFF) shl 0)
        }

        /**
         * Reads from index 0 of a fresh big-endian buffer. The array needs at least 52 bytes, and
         * any bytes after them are ignored.
         */
        fun goproStructFromBytes(bytes: ByteArray): Hero3Status {
            val status = Hero3Status()

            val buffer: ByteBuffer = ByteBuffer.wrap(bytes)
            status.readStruct(buffer)

            return status
        }

        /**
         * Labels follow the same order as the first twelve entries of fpsValues.
         */
        val FPSNames: Array<String> = arrayOf("12 FPS", "15 FPS", "24 FPS", "25 FPS", "30 FPS", "48 FPS", "50 FPS", "60 FPS", "100 FPS", "120 FPS", "240 FPS", "12.5 FPS")
        val ResNames: Array<String> = arrayOf("WVGA", "720", "960", "1080", "1440", "2.7K", "4K", "2.7KCin", "4KCin", "1080 Super", "720 Super")

        /**
         * Each position is the FPS index byte, and fpsFromByte and fpsInt convert between index
         * and value over these 14 entries.
         */
        private val fpsValues = arrayOf(
            FPS.FPS12, FPS.FPS15, FPS.FPS24, FPS.FPS25, FPS.FPS30, FPS.FPS48, FPS.FPS50, FPS.FPS60,
            FPS.FPS100, FPS.FPS120, FPS.FPS240, FPS.FPS12p5, FPS.FPS80, FPS.FPS90
        )
        /**
         * Byte is signed, so raw values 128 to 255 arrive negative and fall to Undefined along
         * with 14 to 127. Example: 7 gives FPS60 and 14 gives Undefined.
         */
        fun fpsFromByte(fps: Byte): FPS {
            return if (fps >= 0 && fps <= 13) {
                fpsValues[fps.toInt()]
            } else FPS.Undefined
        }

        /**
         * indexOf returns -1 for a value not in the table, such as FPS.Undefined.
         */
        fun fpsInt(fps: FPS): Int {
            return fpsValues.indexOf(fps)
        }

        /**
         * Each position is the vidres index byte, and resFromByte and resInt convert between index
         * and value over these 12 entries.
         */
        private val resValues = arrayOf(VideoResolution.VideoResolutionWVGA,
            VideoResolution.VideoResolution720, VideoResolution.VideoResolution960,
            VideoResolution.VideoResolution1080, VideoResolution.VideoResolution1440,
            VideoResolution.VideoResolution27K, VideoResolution.VideoResolution4K,
            VideoResolution.VideoResolution27KCinema, VideoResolution.VideoResolution4KCinema,
            VideoResolution.VideoResolution1080Super, VideoResolution.VideoResolution720Super,
            VideoResolution.VideoResolution27K4x3)

        /**
         * Example: 3 gives 1080, while 12 or any negative byte gives Undefined.
         */
        fun resFromByte(vidres: Byte): VideoResolution {
            return if (vidres >= 0 && vidres <= 11) {
                resValues[vidres.toInt()]
            } else VideoResolution.Undefined
        }

        /**
         * Returns -1 for a resolution not in resValues, such as VideoResolution.Undefined.
         */
        fun resInt(res: VideoResolution): Int {
            return resValues.indexOf(res)
        }
    }
}

/**
 * True if any bit of [mask] is set in this byte.
 */
private fun Byte.hasFlag(mask: Int): Boolean = (this.toInt() and mask) != 0
