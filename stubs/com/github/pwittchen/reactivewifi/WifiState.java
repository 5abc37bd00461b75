// A replacement of the members of the reactivewifi library (not served) that the app calls.
package com.github.pwittchen.reactivewifi;

import android.net.wifi.WifiManager;

/** The Wi-Fi radio's state, from WifiManager.EXTRA_WIFI_STATE. */
public enum WifiState {
    DISABLING, DISABLED, ENABLING, ENABLED, UNKNOWN;

    static WifiState of(int state) {
        switch (state) {
            case WifiManager.WIFI_STATE_DISABLING: return DISABLING;
            case WifiManager.WIFI_STATE_DISABLED: return DISABLED;
            case WifiManager.WIFI_STATE_ENABLING: return ENABLING;
            case WifiManager.WIFI_STATE_ENABLED: return ENABLED;
            default: return UNKNOWN;
        }
    }
}
