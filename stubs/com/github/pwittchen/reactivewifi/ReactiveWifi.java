// A replacement of the members of the reactivewifi library (not served) that the app calls,
// written on Android's own Wi-Fi broadcasts (the sticky ones deliver the current state first).
package com.github.pwittchen.reactivewifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import rx.Emitter;
import rx.Observable;
import rx.functions.Func1;

public final class ReactiveWifi {
    private ReactiveWifi() {
    }

    public static Observable<SupplicantState> observeSupplicantState(Context context) {
        return broadcasts(context, WifiManager.SUPPLICANT_STATE_CHANGED_ACTION,
                intent -> (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE));
    }

    public static Observable<WifiState> observeWifiStateChange(Context context) {
        return broadcasts(context, WifiManager.WIFI_STATE_CHANGED_ACTION,
                intent -> WifiState.of(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)));
    }

    /** The connection's info each time the supplicant completes a connection. */
    public static Observable<WifiInfo> observeWifiAccessPointChanges(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return observeSupplicantState(context)
                .filter(state -> state == SupplicantState.COMPLETED)
                .map(state -> wifi.getConnectionInfo());
    }

    private static <T> Observable<T> broadcasts(Context context, String action, Func1<Intent, T> read) {
        Context app = context.getApplicationContext();
        return Observable.<T>create(emitter -> {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    T value = read.call(intent);
                    if (value != null) {
                        emitter.onNext(value);
                    }
                }
            };
            app.registerReceiver(receiver, new IntentFilter(action));
            emitter.setCancellation(() -> app.unregisterReceiver(receiver));
        }, Emitter.BackpressureMode.BUFFER);
    }
}
