/*
 * Helpers for reaching a camera over Wi-Fi. One waits for a Wi-Fi network to become available. One
 * builds an HTTP client whose sockets and name lookups run on a given network. One reads the
 * camera's MAC address from the ARP cache. The Network emitted by wifiAvailable is the kind of
 * value boundHttpClient takes.
 */
package io.live4.core

import android.net.ConnectivityManager
import android.net.Network
import io.live4.camera.gopro.Hero4Urls
import io.live4.network.requestNetwork
import io.live4.network.wifiRequest
import io.live4.timeout
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.slf4j.LoggerFactory
import rx.Observable
import rx.schedulers.Schedulers
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import io.live4.network.UNKNOWN_BSSID

/**
 * Internal, so the whole module shares this logger, which is named after CameraConnect.
 */
internal val log = LoggerFactory.getLogger(CameraConnect::class.java)

/**
 * Emits only the first event whose action is "onAvailable" and whose network is non-null, then
 * completes. Earlier events are only logged, and errors are logged and passed on.
 */
fun ConnectivityManager.wifiAvailable(): Observable<Network> {
  return requestNetwork(wifiRequest())
      .subscribeOn(Schedulers.newThread())
      .doOnNext { log.debug("wi-fi network event: {}", it) }
      .doOnError { log.error("requestWifiNetwork error {}", it.toString()) }
      .filter { it.network != null && "onAvailable" == it.action }
      .take(1)
      .map { it.network }
}

fun boundHttpClient(cameraAddress: String, network: Network): OkHttpClient.Builder {
  return OkHttpClient.Builder()
      .socketFactory(network.socketFactory ?: SocketFactory.getDefault())
      .dns(object : Dns {

        // addresses of the camera host are pinned to the first lookup result
        private var cached = listOf<InetAddress>()

        @Throws(UnknownHostException::class)
        override fun lookup(hostname: String): List<InetAddress> {
          val list = network.getAllByName(hostname)
              .filterNotNull()
          // The cache is filled only while it is still empty, so an empty first result is retried
          // on the next lookup. After that, the camera host always resolves to the first non-empty
          // answer.
          if (cameraAddress == hostname && cached.isEmpty()) {
            log.debug("lookup@{} {}", network, hostname)
            cached = list
          }
          if (cameraAddress == hostname) {
            return cached
          } else {
            // Hosts other than the camera are resolved freshly on every call and logged as
            // warnings.
            log.warn("lookup@{} {}", network, hostname)
            return list
          }
        }
      })
}

/**
 * Blocks the caller for up to about one second. It returns UNKNOWN_BSSID on timeout, on error, or
 * when no value arrives.
 */
internal fun macFromArpCache(): String {
  return Hero4Urls.macFromARPCache().subscribeOn(Schedulers.io())
      .timeout(1, TimeUnit.SECONDS, "macFromARPCache")
      .doOnError { log.error("error reading arp cache " + it, it) }
      .doOnNext { log.debug("mac from arp cache {}", it) }
      .first()
      .onErrorReturn { UNKNOWN_BSSID }
      .toBlocking()
      .firstOrDefault(UNKNOWN_BSSID)
}
