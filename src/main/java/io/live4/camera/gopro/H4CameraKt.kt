/*
 * Offers camera helpers: flipping between NTSC and PAL, sending a wake-on-LAN to the camera
 * address on the IO scheduler, and unpacking last-file status bytes into LastFileInfo.
 */
package io.live4.camera.gopro

import io.live4.and
import io.live4.camera.VideoStandard

import java.net.DatagramSocket

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import rx.Observable
import rx.functions.Action1
import rx.schedulers.Schedulers

private const val UDP_PACKET_SIZE = 2 * 664

private const val MAX_UDP_PACKETS = 256

const val FAKE_MAC_ADDR = "01:02:03:04:05:06"

private const val PREVIEW_PORT = 8554


internal fun VideoStandard.invert(): VideoStandard {
    return when (this) {
        VideoStandard.NTSC -> VideoStandard.PAL
        VideoStandard.PAL -> VideoStandard.NTSC
    }
}

/**
 * Errors from the send are logged and then replaced by true, so subscribers never see an error.
 */
fun wake(bindSocket: Action1<DatagramSocket>, macAddr: String): Observable<Boolean> {
    return Observable.fromCallable {
        WakeOnLan.sendWakeOnLan(
            BacPacUrls.CameraInetAddress,
            WakeOnLan.getMacBytes(macAddr),
            bindSocket,
        )
    }
        .doOnError { e -> log.error("cant wake $e", e) }
        .onErrorReturn { true }
        .subscribeOn(Schedulers.io())
}

// Decodes the packed bit fields of the camera's last-file status bytes.
fun parseLastFileInfo(bytes: ByteArray): H4Camera.LastFileInfo {
    val directoryIndex = (bytes[2] and 0x20) != 0
    // The low two bits of byte 2 are the high bits above byte 3; for example, 0x02 and 0x10 give
    // 528.
    val directoryNumber = ((bytes[2] and 3) shl 8) + (bytes[3] and 0xff)
    val fileNumberInDirectory =
        (((bytes[5] and 0xff) shl 8) + (bytes[6] and 0xff)) shr 6
    // Byte 6's low six bits are shared with the file number above.
    val totalMediaFiles =
        ((bytes[6] and 0x3f) shl 8) + (bytes[7] and 0xff)
    return H4Camera.LastFileInfo(
        directoryIndex,
        directoryNumber,
        fileNumberInDirectory,
        totalMediaFiles,
    )
}
