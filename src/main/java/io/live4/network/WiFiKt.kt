/*
 * Shared helpers for the Wi-Fi code: fetch the WifiManager, test DHCP data for the camera network,
 * and name Wi-Fi state codes for logs.
 */
package io.live4.network

import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiManager.WIFI_STATE_DISABLED
import android.net.wifi.WifiManager.WIFI_STATE_DISABLING
import android.net.wifi.WifiManager.WIFI_STATE_ENABLED
import android.net.wifi.WifiManager.WIFI_STATE_ENABLING

import io.live4.camera.gopro.BacPacUrls
import org.slf4j.LoggerFactory


fun getWifiManager(context: Context): WifiManager? {
    return (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
}

// The camera's address in DhcpInfo's byte order (151323914 for 10.5.5.9)
fun isGoproWifi(dhcpInfo: DhcpInfo): Boolean = dhcpInfo.run {
    // A zero ipAddress means no lease yet, so the check fails even if the server or gateway
    // matches.
    ipAddress != 0 && (serverAddress == BacPacUrls.CameraAddressInt || gateway == BacPacUrls.CameraAddressInt)
}

/**
 * Any code outside the four known states maps to WIFI_STATE_UNKNOWN.
 */
fun stateName(state: Int): String {
    return when (state) {
        WIFI_STATE_ENABLING -> "WIFI_STATE_ENABLING"
        WIFI_STATE_ENABLED -> "WIFI_STATE_ENABLED"
        WIFI_STATE_DISABLING -> "WIFI_STATE_DISABLING"
        WIFI_STATE_DISABLED -> "WIFI_STATE_DISABLED"
        else -> "WIFI_STATE_UNKNOWN"
    }
}

const val UNKNOWN_BSSID = "02:00:00:00:00:00"
