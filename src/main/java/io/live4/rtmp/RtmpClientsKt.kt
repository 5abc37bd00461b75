/*
 * Wraps red5 RTMP client callbacks as RxJava 1 Observables so a caller can chain connect,
 * createStream and publish, and can watch for errors or a closed connection. rtmpClient picks the
 * client class from the protocol name. Each Observable is built with Observable.create. Each
 * subscription therefore registers its handler or sends its call on the client again.
 */
package io.live4.rtmp

import com.vg.util.Utils
import okhttp3.Dns
import org.red5.client.net.rtmp.INetStreamEventHandler
import org.red5.client.net.rtmp.IRTMPClient
import org.red5.client.net.rtmp.RTMPClient
import org.red5.client.net.rtmps.RTMPSClient
import org.red5.client.net.rtmps.RTMPTSClient
import org.red5.client.net.rtmpt.RTMPTClient
import org.red5.io.utils.ObjectMap
import org.red5.server.api.service.IPendingServiceCall
import org.red5.server.api.service.IPendingServiceCallback
import org.red5.server.net.rtmp.event.IRTMPEvent
import org.red5.server.net.rtmp.event.Notify
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rx.Emitter
import rx.Observable
import java.net.InetAddress
import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap

/**
 * convert source uri to rtmp app
 *
 * rtmp://localhost:1935/live/STREAM-KEY -> rtmp://localhost:1935/live
 */
fun rtmpAppURI(uri: String): URI {
    val src = Utils.parseURI(uri)
    val app = src.resolve("/")
    val path = src.toString().substring(app.toString().length)
    val slash = path.indexOf('/')
    // Keeps only the part before the first slash (slash = 4 gives live). With no slash the whole
    // path is the app name.
    return app.resolve(path.slice(0 until if (slash < 0) path.length else slash))
}

val log: Logger = LoggerFactory.getLogger(IRTMPClient::class.java)

fun rtmpClient(protocol: String): IRTMPClient {

    // simple cache for ip resolver
    val dns: Dns = object : Dns {
        // Used by every lookup made through one client. Each rtmpClient call builds a new, empty
        // cache.
        var cache: ConcurrentHashMap<String, List<InetAddress>> = ConcurrentHashMap()

        @Throws(UnknownHostException::class)
        override fun lookup(hostname: String): List<InetAddress> {
            // Only a non-empty answer from the system resolver is stored. After that, the host is
            // never looked up again for this client.
            if (!cache.containsKey(hostname)) {
                // this kind of cache may return expired record
                val inet = Dns.SYSTEM.lookup(hostname)
                // putIfAbsent keeps the first stored answer if two threads resolve the same host
                // at the same time.
                if (inet.isNotEmpty()) cache.putIfAbsent(hostname, inet)
            } else {
                log.debug("cached dns lookup {} {}", hostname, cache[hostname])
            }
            return cache[hostname]!!
        }
    }

    // The rtmpts and rtmpt clients are built without the DNS cache. Any other protocol name throws
    // IllegalArgumentException.
    return when (protocol) {
        "rtmps" -> RTMPSClient(dns)
        "rtmpts" -> RTMPTSClient()
        "rtmp" -> RTMPClient(dns)
        "rtmpt" -> RTMPTClient()
        else -> throw IllegalArgumentException("unknown protocol $protocol")
    }
}

/**
 * Never emits an item. The handler picks the log level by matching the exception's root cause,
 * then ends the stream with onError.
 */
fun IRTMPClient.exceptions(): Observable<Any> = Observable.create({ emmit ->
    log.debug("setExceptionHandler")
    this.setExceptionHandler { e ->
        when {
            isCellularOff(e) -> log.warn("rtmp exception. cellular off ({})", RTMPClient.getRootCause(e).message)
            isConnectTimeout(e) -> log.warn("rtmp exception. connection timeout")
            isWriteTimeout(e) -> log.warn("rtmp exception. packet write timeout")
            else -> log.error("rtmp unknown exception {}", RTMPClient.getRootCause(e).toString(), e)
        }
        emmit.onError(e)
    }
}, Emitter.BackpressureMode.BUFFER)

/**
 * Emits true once, then completes, when the client reports that the connection closed.
 */
fun IRTMPClient.connectionClosed(): Observable<Boolean> = Observable.create({ emmit ->
    this.setConnectionClosedHandler {
        log.debug("connection closed")
        emmit.onNext(true)
        emmit.onCompleted()
    }
}, Emitter.BackpressureMode.BUFFER)

/**
 * The app name is the URI path without its leading slash, so /live gives live. The server's
 * connect result is emitted as the single item.
 */
fun IRTMPClient.connect(uri: URI): Observable<ObjectMap<Any, Any>> = Observable.create({ emmit ->
    val params = this.makeDefaultConnectionParams(
            uri.host,
            uri.port,
            uri.path.replaceFirst(Regex("^/"), ""))
    params["flashVer"] = "LIVE4 Android v. 2.1.202100104"
    this.connect(uri.host, uri.port, params, object : IPendingServiceCallback {
        override fun resultReceived(call: IPendingServiceCall) {
            emmit.onNext(call.result as ObjectMap<Any, Any>)
            emmit.onCompleted()
        }
    })
}, Emitter.BackpressureMode.BUFFER)

/**
 * Emits the stream id that the server returns from createStream, then completes. The id is taken
 * as a Double.
 */
fun IRTMPClient.createStream(): Observable<Double> = Observable.create({ emmit ->
    this.createStream(object : IPendingServiceCallback {
        override fun resultReceived(call: IPendingServiceCall) {
            emmit.onNext(call.result as Double)
            emmit.onCompleted()
        }
    })
}, Emitter.BackpressureMode.BUFFER)

/**
 * Publishes streamKey in live mode on a stream id from createStream. It emits the first argument
 * of the first stream event as an ObjectMap, then completes.
 */
fun IRTMPClient.publishLive(streamId: Double, streamKey: String): Observable<ObjectMap<Any, Any>> = Observable.create({ emmit ->
    this.publish(streamId, streamKey, "live", object : INetStreamEventHandler {
        override fun onStreamEvent(notify: Notify) {
            log.debug("onStreamEvent: {}", notify)
            emmit.onNext(notify.call.arguments[0] as ObjectMap<Any, Any>)
            emmit.onCompleted()
        }
    })
}, Emitter.BackpressureMode.BUFFER)

// 8 is audio data, 9 is video data
fun IRTMPEvent.str(): String = when (dataType.toInt()) {
    // For example, video at timestamp 1200 gives V:1200. Any other type prints in hex, so type 18
    // gives 0x12:1200.
    8 -> "A"
    9 -> "V"
    else -> "0x" + dataType.toString(16)
} + ":" + timestamp
