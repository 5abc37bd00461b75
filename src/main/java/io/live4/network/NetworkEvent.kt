/*
 * Holds one network callback notification as a value: action names which callback fired, request
 * is the request it was for, and the nullable fields carry whatever that callback supplied.
 */
package io.live4.network

import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

data class NetworkEvent(
    val action: String,
    val request: NetworkRequest,
    val network: Network? = null,
    val linkProperties: LinkProperties? = null,
    val networkCapabilities: NetworkCapabilities? = null,
    val maxMsToLive: Int? = null
) {

    /**
     * Allowed values for action, one per callback.
     */
    companion object {
        const val onAvailable = "onAvailable"
        const val onCapabilitiesChanged = "onCapabilitiesChanged"
        const val onLinkPropertiesChanged = "onLinkPropertiesChanged"
        const val onLosing = "onLosing"
        const val onLost = "onLost"
        const val onUnavailable = "onUnavailable"
    }
}
