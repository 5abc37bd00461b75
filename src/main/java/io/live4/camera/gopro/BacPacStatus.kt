/*
 * Decodes a fixed 16-byte status block into named fields, one byte each in array order, and
 * answers readiness questions from those fields. fromBytes is the way in from raw bytes. The is...
 * checks each test one field, either for nonzero or for the two web-server values, and
 * isDefinitelyReady requires all three.
 */
package io.live4.camera.gopro

data class BacPacStatus(
    val u0: Byte,

    val u1: Byte,

    val u2: Byte,

    val u3: Byte,

    val wifiSignalStrength: Byte,


    val u5: Byte,

    val u6: Byte,

    val u7: Byte,

    /**
     * 0x52 and 0x22 mean the web server is ready.
     */
    val WebServer: Byte,

    val powerOn: Byte,

    val u10: Byte,

    val initialized: Byte,

    val model: Byte,

    val protocolVersion: Byte,


    val connected: Byte,

    val ready: Byte
) {

    companion object {
        /**
         * Needs at least 16 bytes: a shorter array throws ArrayIndexOutOfBoundsException, and any
         * bytes past index 15 are ignored.
         */
        fun fromBytes(bytes: ByteArray): BacPacStatus {
            return BacPacStatus(
                u0 = bytes[0],
                u1 = bytes[1],
                u2 = bytes[2],
                u3 = bytes[3],
                wifiSignalStrength = bytes[4],
                u5 = bytes[5],
                u6 = bytes[6],
                u7 = bytes[7],
                WebServer = bytes[8],
                powerOn = bytes[9],
                u10 = bytes[10],
                initialized = bytes[11],
                model = bytes[12],
                protocolVersion = bytes[13],
                connected = bytes[14],
                ready = bytes[15]
            )
        }
    }

    /**
     * Any nonzero byte counts as ready, including negative ones such as 0xFF, which toInt turns
     * into -1.
     */
    fun isReady(): Boolean = ready.toInt() != 0

    fun isPowerON(): Boolean = powerOn.toInt() != 0

    fun isWebServerReady(): Boolean = WebServer.toInt() in listOf(0x52, 0x22)

    /**
     * Stricter than [isReady]: also requires power on and a ready web server.
     */
    fun isDefinitelyReady(): Boolean = isReady() && isPowerON() && isWebServerReady()
}
