package io.live4.camera.gopro

import io.live4.camera.ICameraStatus

/**
 * An camera status interface.
 */
interface GoproStatus : ICameraStatus {

    /**
     * Current camera mode.
     */
    val goproMode: GoproMode

    /**
     * The sub-mode is exposed only as text, next to the typed goproMode.
     */
    val subModeName : String?

    /**
     * true if protune is enabled.
     * @return true/false
     */
    val isProtuneEnabled: Boolean

    /**
     * true if stabilization is enabled.
     * @return true|false
     */
    val isStabilizationEnabled: Boolean
}
