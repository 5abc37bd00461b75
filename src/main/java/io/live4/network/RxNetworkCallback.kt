/*
 * Turns Android ConnectivityManager network callbacks into an RxJava Observer stream: each
 * override packs its arguments, plus the NetworkRequest, into a NetworkEvent named after the
 * callback and passes it to onNext. Nothing here calls onCompleted or onError.
 */
package io.live4.network

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import rx.Observer

/**
 * The same request goes on every event, so a consumer can match events to the request they came
 * from.
 */
class RxNetworkCallback(private val request: NetworkRequest,
    private val emitter: Observer<NetworkEvent>) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        emitter.onNext(NetworkEvent("onAvailable", request, network = network))
    }

    override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
        emitter.onNext(NetworkEvent("onLinkPropertiesChanged", request, network = network, linkProperties = linkProperties))
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        emitter.onNext(NetworkEvent("onCapabilitiesChanged", request, network = network, networkCapabilities = networkCapabilities))
    }

    override fun onLosing(network: Network, maxMsToLive: Int) {
        emitter.onNext(NetworkEvent("onLosing", request, network = network, maxMsToLive = maxMsToLive))
    }

    override fun onLost(network: Network) {
        emitter.onNext(NetworkEvent("onLost", request, network = network))
    }

    /**
     * No network is passed, so the event has only the name and request, and NetworkEvent's
     * defaults fill the rest.
     */
    override fun onUnavailable() {
        emitter.onNext(NetworkEvent("onUnavailable", request))
    }
}
