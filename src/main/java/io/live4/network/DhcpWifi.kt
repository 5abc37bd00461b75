package io.live4.network

import android.net.DhcpInfo
import io.live4.camera.gopro.BacPacUrls

/**
 * A Wi-Fi connection and its DHCP gateway and server, as ints in DhcpInfo's byte order.
 */
data class DhcpWifi(val ssid: String, val bssid: String?, val gateway: Int, val dhcpServerAddress: Int)

fun DhcpInfo.isGoproWifi(): Boolean = isGoproWifi(this)

fun DhcpWifi.isGoproWifi(): Boolean =
    gateway == BacPacUrls.CameraAddressInt || dhcpServerAddress == BacPacUrls.CameraAddressInt
