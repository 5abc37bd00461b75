/*
 * Turns wifi system broadcasts into RxJava streams that report connects and disconnects together
 * with the access point's DHCP data. Supplicant and wifi-state events merge into one deduplicated
 * boolean stream, which is split into connected and disconnected. A connect pulls the latest
 * access-point info, then polls DHCP every 500 ms until a gateway or IP appears. All streams are
 * built once in the constructor, and the combined result is shared so subscribers use one upstream
 * chain.
 */
package io.live4.network

import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.SupplicantState
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import com.github.pwittchen.reactivewifi.ReactiveWifi
import com.github.pwittchen.reactivewifi.WifiState
import io.live4.logEach
import io.live4.logSubscribe
import java.util.concurrent.TimeUnit
import rx.BackpressureOverflow
import rx.Observable
import rx.schedulers.Schedulers

class RxWifi(context: Context) {
    private var connected: Observable<Boolean>
    private var disconnected: Observable<Boolean>
    private val wifiInfo: Observable<WifiInfo>
    private val getDhcp: Observable<DhcpInfo?>
    private val sharedDhcpWifiChanges: Observable<Pair<Boolean, DhcpWifi>>

    init {
        @Suppress("DEPRECATION")
        val networkObservableOld: Observable<Boolean> =
            ReactiveWifi.observeSupplicantState(context).logEach("supplicantState", log)
                .map { SupplicantState.COMPLETED == it }
        // A disabled wifi state also emits false, so both sources feed one boolean.
        // distinctUntilChanged drops repeats, such as two falses in a row. Under backpressure,
        // only the three newest values are kept.
        val networkObservable = Observable.merge(
            networkObservableOld,
            ReactiveWifi.observeWifiStateChange(context).logEach("wifiStateChange", log)
                .filter { WifiState.DISABLED == it }
                .map { false }
        )
            .subscribeOn(Schedulers.io())
            .distinctUntilChanged()
            .share()
            .onBackpressureBuffer(3, {}, BackpressureOverflow.ON_OVERFLOW_DROP_OLDEST)

        connected = networkObservable.filter { it }.doOnNext { log.debug("isConnected {}", it) }
        disconnected = networkObservable.filter { !it }.doOnNext { log.debug("isConnected {}", it) }

        // replay(1) with autoConnect keeps the newest access-point info, so later take(1) calls
        // receive it at once.
        wifiInfo = ReactiveWifi.observeWifiAccessPointChanges(context).subscribeOn(Schedulers.io())
            .logSubscribe("wifiAccessPointChanges", log).replay(1).autoConnect()

        val getDhcp = Observable
            .fromCallable {
                val systemService = context
                    .applicationContext
                    .getSystemService(Context.WIFI_SERVICE)

                @Suppress("DEPRECATION")
                (systemService as? WifiManager)?.dhcpInfo
            }

        this.getDhcp = getDhcp
        sharedDhcpWifiChanges = onDhcpWifiChange0()
            .share()
    }

    /**
     * Pairs each connection state with access-point info. A disconnect carries the latest info
     * seen after a connect. The BSSID-keyed dedup drops repeats of one state on the same access
     * point.
     */
    private fun onWifiChange(): Observable<Pair<Boolean, WifiInfo>> {
        return disconnected
            .withLatestFrom(connected.concatMap { wifiInfo }) { _, w -> false to w }.mergeWith(
                connected.concatMap {
                    wifiInfo.take(1)
                        .doOnNext { i -> log.debug("latest info {}", i) }
                }.map { w ->
                    log.debug("connected to {}", w)
                    true to w
                }
            ).distinctUntilChanged { (isConnected, wifiInfo) -> "$isConnected:${wifiInfo.bssid}" }
    }

    private fun onConnectedDhcpWifi(): Observable<DhcpWifi> {
        // Shared because it drives both the start of polling and the takeUntil that cancels it.
        val stateChange = onWifiChange()
            .share()
        // Only connect events start polling. A null result, or one with gateway and IP both zero,
        // is skipped, and the first usable lease ends the poll.
        return stateChange
            .filter { it.first }
            .flatMap { (_, wifiInfo) ->
                // Poll DHCP until an address shows up or the wifi state changes again
                getDhcp
                    .doOnNext { d -> log.debug("dhcp {}", d) }
                    .repeatWhen { it.delay(500, TimeUnit.MILLISECONDS) }
                    .takeUntil(stateChange.doOnNext { log.debug("state change2 {}", it) })
                    .filter { d -> d != null && (d.gateway != 0 || d.ipAddress != 0) }
                    .take(1)
                    .map { d ->
                        DhcpWifi(
                            wifiInfo.ssid,
                            wifiInfo.bssid,
                            d!!.gateway,
                            d.serverAddress
                        )
                    }
            }
    }

    fun onDhcpWifiChange(): Observable<Pair<Boolean, DhcpWifi>> = sharedDhcpWifiChanges

    /**
     * zipWith pairs the nth connect with the nth DHCP result, so each connect waits for its own
     * lease. A disconnect reports the last lease seen.
     */
    private fun onDhcpWifiChange0(): Observable<Pair<Boolean, DhcpWifi>> {
        val onConnectedDhcpWifi = onConnectedDhcpWifi().doOnNext { d -> log.debug("latest info {}", d) }

        return disconnected
            .withLatestFrom(onConnectedDhcpWifi){ _, w -> false to w }
            .mergeWith(
                connected.zipWith(
                    onConnectedDhcpWifi
                ) { _, w ->
                    log.debug("connected to {}", w)
                    true to w
                }
            )
            .distinctUntilChanged { (isConnected, wifiInfo) -> "$isConnected:${wifiInfo.bssid}" }
    }

}
