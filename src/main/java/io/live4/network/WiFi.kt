/*
 * Checks whether Wi-Fi is on the camera's network and switches Wi-Fi off and back on around it.
 * disable switches Wi-Fi off only while on the camera network and returns the network id in use,
 * or -1. reenable takes that id to rejoin the network once the supplicant settles. scanningSub
 * keeps the single pending wait between calls, so each new reenable cancels the previous one.
 */
package io.live4.network

import android.content.Context
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager.WIFI_STATE_ENABLED
import android.net.wifi.WifiManager.WIFI_STATE_ENABLING
import android.provider.Settings

import com.github.pwittchen.reactivewifi.ReactiveWifi
import com.vg.util.SentryUtil

import io.live4.Live4App

import rx.Subscription
import rx.subscriptions.Subscriptions

class WiFi(
        private val context: Context
) {
    /**
     * Starts unsubscribed so the first reenable can call unsubscribe on it without a null check.
     */
    private var scanningSub: Subscription = Subscriptions.unsubscribed()

    /**
     * True when the global setting is nonzero; a missing setting reads as 0, so the result is
     * false.
     */
    fun isSmartWifiOn(): Boolean =
        Settings.Global.getInt(context.contentResolver, "wifi_watchdog_poor_network_test_enabled", 0) != 0

    fun isNotCameraWifi(): Boolean = !isGoproWifi()

    fun isGoproWifi(): Boolean {
        return getWifiManager(context)?.dhcpInfo?.run {
            isGoproWifi(this)
        } ?: false
    }

    /**
     * Emulated runs get the fixed placeholder; otherwise the result is null when there is no
     * WifiManager or no connection info.
     */
    fun bssid(): String? = if (Live4App.forceEmulatedCamera || Live4App.isEmulator()) {
        UNKNOWN_BSSID
    } else {
        getWifiManager(context)?.connectionInfo?.bssid
    }

    fun reenable(lastNetworkId: Int) {
        log.debug("reenable {}", lastNetworkId)
        getWifiManager(context)?.also { wifi ->
            val wifiState = wifi.wifiState
            log.debug("reenable {} {}", lastNetworkId, stateName(wifiState))

            // Acts only when Wi-Fi is neither on nor turning on; otherwise the call does nothing.
            if (WIFI_STATE_ENABLING != wifiState && WIFI_STATE_ENABLED != wifiState) {
                // -1 means there is no network to rejoin, so Wi-Fi is just switched on.
                if (lastNetworkId != -1) {
                    scanningSub.unsubscribe()
                    scanningSub = ReactiveWifi.observeSupplicantState(context).filter { // wait for a supplicant state other than DISCONNECTED or SCANNING before enabling the network
                        it != SupplicantState.DISCONNECTED && it != SupplicantState.SCANNING
                    }.take(1).subscribe({
                        log.debug("${if (wifi.enableNetwork(lastNetworkId, true)) "OK" else "FAIL"} reenable enableNetwork {} {}", lastNetworkId, it)
                    }, SentryUtil.logSentryError("reenable $lastNetworkId", log))
                    // If Wi-Fi has meanwhile come on off the camera network, the wait is cancelled
                    // and Wi-Fi is not switched on, so a pending enableNetwork is dropped.
                    if (WIFI_STATE_ENABLED == wifi.wifiState && isNotCameraWifi()) {
                        log.debug("reenable - wifi disable not needed")
                        scanningSub.unsubscribe()
                        return
                    }
                }
                log.debug("reenable {} setWifiEnabled true", lastNetworkId)
                wifi.setWifiEnabled(true)
            }
        }
    }

    fun disable(): Int {
        return getWifiManager(context)?.let {
            if (isNotCameraWifi()) {
                log.debug("disable - wifi disable not needed")
                return -1
            }
            // Read before switching off so the caller can later pass it to reenable.
            val networkId = it.connectionInfo.networkId
            it.setWifiEnabled(false)
            log.debug("disable {}", networkId)
            networkId
        } ?: -1
    }
}
