/*
 * Wraps Android connectivity callbacks as RxJava observables of NetworkEvent, alongside Context
 * shortcuts for system services and two ready-made network requests. Each subscription builds its
 * own RxNetworkCallback bound to that request and emitter.
 */
package io.live4.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.telephony.TelephonyManager
import rx.Emitter
import rx.Observable

/**
 * Yields null instead of throwing when the service is absent or not a TelephonyManager, through
 * the safe cast.
 */
val Context.telephonyManager: TelephonyManager?
    get() = this.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

val Context.connectivityManager: ConnectivityManager?
    get() = this.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

fun wifiRequest(): NetworkRequest
    = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()

/**
 * Unlike wifiRequest, this also requires internet capability, so a cellular network lacking it
 * does not match.
 */
fun cellularInternetRequest(): NetworkRequest
    = NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .build()

// Requests a network matching the request; the callback is unregistered when the subscription is cancelled.
fun ConnectivityManager.requestNetwork(request: NetworkRequest): Observable<NetworkEvent>
    = Observable.create<NetworkEvent>({
        // BUFFER mode queues events a slow subscriber has not consumed, whereas
        // registerNetworkCallback uses NONE.
        val networkCallback = RxNetworkCallback(request, it)
        it.setCancellation { this.unregisterNetworkCallback(networkCallback) }
        this.requestNetwork(request, networkCallback)
    }, Emitter.BackpressureMode.BUFFER)

// Listens for networks matching the request; the callback is unregistered when the subscription is cancelled.
fun ConnectivityManager.registerNetworkCallback(request: NetworkRequest): Observable<NetworkEvent>
    = Observable.create<NetworkEvent>({
        val networkCallback = RxNetworkCallback(request, it)
        // Set before registering, so the unregister hook exists before any event can arrive.
        it.setCancellation { this.unregisterNetworkCallback(networkCallback) }
        this.registerNetworkCallback(request, networkCallback)
    }, Emitter.BackpressureMode.NONE)
