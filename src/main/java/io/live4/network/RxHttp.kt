/*
 * Wraps OkHttp calls and web sockets as RxJava 1 Observables. responseRx enqueues the call on
 * OkHttp's dispatcher, while syncResponseRx runs it on the subscribing thread; both cancel an
 * unfinished call on unsubscribe. ok() turns non-2xx responses into errors, and then string,
 * byteStream or the private logbytes read the body. requestBytes, requestBytesPooled, requestXML
 * and okString bundle these steps. A response body can be consumed only once, so each response
 * gets a single body mapper.
 */
package io.live4.network

import com.vg.util.Utils
import io.live4.apiclient.internal.RequestException
import io.live4.apiclient.internal.UnhandledResponseException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.w3c.dom.Document
import rx.Emitter
import rx.Observable
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Exists only as the class name for this file's logger.
 */
private class RxHttp

private val defaultlog = LoggerFactory.getLogger(RxHttp::class.java)

fun OkHttpClient.responseRx(request: Request): Observable<Response> {
    // Each subscription makes a new call; BUFFER holds the one response until the subscriber
    // requests it.
    val res = Observable.create<Response>({ em ->
        val call = this.newCall(request)
        // the call is cancelled on unsubscribe only while it has not finished yet
        val needCancel = AtomicBoolean(true)
        em.setCancellation {
            if (needCancel.get() && !call.isCanceled()) {
                call.cancel()
            }
        }
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // Cleared before emitting, so an unsubscribe set off downstream by onNext or
                // onCompleted does not cancel a call that already answered.
                needCancel.set(false)
                em.onNext(response)
                em.onCompleted()
            }

            override fun onFailure(call: Call, e: IOException) {
                needCancel.set(false)
                // Wraps the transport failure together with the request that caused it.
                em.onError(RequestException(request, e))
                em.onCompleted()
            }
        })
    }, Emitter.BackpressureMode.BUFFER)
    return res
}

fun OkHttpClient.syncResponseRx(request: Request): Observable<Response> {
    val res = Observable.create<Response>({ em ->
        val call = this.newCall(request)
        // the call is cancelled on unsubscribe only while it has not finished yet
        val needCancel = AtomicBoolean(true)
        em.setCancellation {
            if (needCancel.get() && !call.isCanceled()) {
                call.cancel()
            }
        }
        try {
            // Blocks the subscribing thread; an unsubscribe from another thread cancels the call,
            // and execute then throws IOException.
            val response = call.execute()
            needCancel.set(false)
            em.onNext(response)
            em.onCompleted()
        } catch (e: IOException) {
            // Here the IOException goes on unwrapped, not as RequestException.
            em.onError(e)
        }
    }, Emitter.BackpressureMode.BUFFER)
    return res
}

/**
 * Reads to the end in 4096-byte chunks without closing the stream, and returns the total; a
 * 10000-byte stream reads 4096, 4096 and 1808 and returns 10000.
 */
fun InputStream.discard(): Long {
    val buf = ByteArray( 4 * 1024)
    var t: Long = 0
    var c = 0
    while (-1 != c) {
        c = this.read(buf)
        if (c != -1) t += c
    }
    return t
}

fun Response.discardBody() { this.body?.byteStream()?.discard() }

/**
 * Asynchronous counterpart of requestBytes, run on OkHttp's dispatcher threads instead of the
 * subscriber's.
 */
fun OkHttpClient.requestBytesPooled(request : Request, log : Logger = defaultlog): Observable<ByteArray> {
    return this.responseRx(request).ok().logbytes(request, log)
}

fun OkHttpClient.requestBytes(request : Request, log : Logger = defaultlog): Observable<ByteArray> {
    return this.syncResponseRx(request).ok().logbytes(request, log)
}

/**
 * Logs at trace on subscribe, on success and after reading; logs any error from the call or from
 * ok() before the body is read; throws if a successful response has no body.
 */
private fun Observable<Response>.logbytes(request: Request, log: Logger = defaultlog): Observable<ByteArray> {
    return this
        .doOnSubscribe({log.trace("{} {}", request.method, request.url.toString())})
        .doOnNext { response -> log.trace("ok {} {}", request.method, request.url.toString()) }
        .doOnError { e -> log.error("error {} {} {}", request.method, request.url.toString(), e.toString()) }
        .map { response -> response.body!!.bytes() }
        .doOnNext { bs -> log.trace("data {} bytes {} {}", bs.size, request.method, request.url.toString()) }
}

/**
 * The UTF-8 decode for logging happens only when trace is enabled.
 */
fun OkHttpClient.requestXML(request : Request, log: Logger = defaultlog): Observable<Document> {
    return requestBytes(request, log)
        .doOnNext { bs -> if (log.isTraceEnabled) {log.trace("{}", bs.toString(charset("utf-8")))} }
        .map { bs -> Utils.parseXml(ByteArrayInputStream(bs)) }
}

/**
 * concatMap keeps responses in order; isSuccessful is true for codes 200 to 299, so a 404 drains
 * its body and ends the stream with UnhandledResponseException.
 */
fun Observable<Response>.ok() : Observable<Response> {
    return this
        .concatMap { response ->
            if (response==null)
            {
                throw IllegalStateException("response is null")
            }
            if ( response.isSuccessful) {
                Observable.just(response)
            } else {
                response.discardBody()
                Observable.error<Response>(UnhandledResponseException(response))
            }
        }
}

fun Observable<Response>.string(): Observable<String> {
    return this.map { r -> r.body!!.string()  }
}

/**
 * Hands over the unread stream, so the downstream subscriber must read and close it.
 */
fun Observable<Response>.byteStream() :Observable<InputStream> {
    return this.map {  r -> r.body!!.byteStream() }
}

fun OkHttpClient.okString(request: Request, sync: Boolean = false): Observable<String> {
    val response = if (sync) this.syncResponseRx(request) else this.responseRx(request)
    return response.ok().string()
}

/**
 * Failures arrive as events, not as onError; the stream completes after onClosed or onFailure.
 */
fun OkHttpClient.webSocket(wss: String): Observable<WebSocketEvent> {
    val observable = Observable.create<WebSocketEvent>({ emitter ->
        val ws = newWebSocket(Request.Builder().url(wss).build(), object : WebSocketListener() {
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                emitter.onNext(WebSocketEvent(code = code, reason = reason, type = WebSocketEventType.closed, webSocket = webSocket))
                emitter.onCompleted()
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Closing does not complete; the stream waits for onClosed or onFailure.
                emitter.onNext(WebSocketEvent(code = code, reason = reason, type = WebSocketEventType.closing, webSocket = webSocket))
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                emitter.onNext(WebSocketEvent(type = WebSocketEventType.failure, webSocket = webSocket, error = t, response = response))
                emitter.onCompleted()
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                emitter.onNext(WebSocketEvent(bytes = bytes, type = WebSocketEventType.messageBytes, webSocket = webSocket))
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                emitter.onNext(WebSocketEvent(text = text, type = WebSocketEventType.messageText, webSocket = webSocket))
            }

            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Every event carries the WebSocket, which the subscriber can use to send.
                emitter.onNext(WebSocketEvent(type = WebSocketEventType.open, webSocket = webSocket, response = response))
            }

        })
        // Unsubscribing cancels the socket at once instead of closing it with a code.
        emitter.setCancellation {
            ws.cancel()
        }

    }, Emitter.BackpressureMode.BUFFER)
    return observable
}
