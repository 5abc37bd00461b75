/*
 * Wraps a camera's HTTP control calls in Rx observables. Each call takes a password from
 * passwordRx, builds a URL from it, and requests the response bytes through the OkHttpClient. The
 * start and stop recording calls chain into a fresh getStatus call, so callers receive the status
 * after the command. Starting also sets the camera time first.
 */
package io.live4.camera.gopro

import com.github.davidmoten.rx.RetryWhen
import com.vg.util.HexDump
import io.live4.apiclient.internal.HttpUtils
import io.live4.network.requestBytesPooled
import okhttp3.OkHttpClient
import org.slf4j.LoggerFactory
import rx.Observable
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

class Hero3 constructor(private val passwordRx: Observable<String>, private val http: OkHttpClient) {

    companion object {
        private val log = LoggerFactory.getLogger(Hero3::class.java)
    }

    // Polls the camera status once a second, resubscribing 5 seconds after a failure.
    val sharedStatusUpdates: Observable<Hero3Status> = getStatus()
        .repeatWhen { it.delay(1, TimeUnit.SECONDS) }
        .retryWhen(RetryWhen.delay(5, TimeUnit.SECONDS).build())
        .share()

    /**
     * Each password emitted by passwordRx triggers one status request, and the response bytes are
     * decoded into Hero3Status. Because of concatMap, responses come out in the order the
     * passwords arrived.
     */
    fun getStatus(): Observable<Hero3Status> = with(http) {
        passwordRx.concatMap { password ->
            requestBytesPooled(HttpUtils.GET(Hero3Urls.getStatus(password)), log)
        }.map(Hero3Status.Companion::goproStructFromBytes)
    }

    fun getTime(): Observable<ByteArray> = with(http) {
        passwordRx.concatMap { password ->
            requestBytesPooled(HttpUtils.GET(Hero3Urls.getTime(password)), log)
        }.doOnNext {
            log.debug("getTime {}", HexDump.hexdump(ByteBuffer.wrap(it)))
        }
    }

    fun startRecord(): Observable<Hero3Status> = with(http) {
        // The camera time is set to the host's current milliseconds first, and the record request
        // runs only after setTime emits.
        setTime(System.currentTimeMillis()).concatMap {
            passwordRx.concatMap { password ->
                requestBytesPooled(HttpUtils.GET(Hero3Urls.startRecord(password)), log)
            }.doOnNext {
                log.debug("startRecord {}", HexDump.hexdump(ByteBuffer.wrap(it)))
            }.concatMap { getStatus() }
        }
    }

    fun stopRecord(): Observable<Hero3Status> = with(http) {
        passwordRx.concatMap { password ->
            requestBytesPooled(HttpUtils.GET(Hero3Urls.stopRecord(password)), log)
        }.doOnNext {
            log.debug("stopRecord {}", HexDump.hexdump(ByteBuffer.wrap(it)))
        }.concatMap { getStatus() }
    }

    /**
     * The time value goes unchanged into the URL, and the response bytes are only logged before
     * being passed on.
     */
    fun setTime(time: Long): Observable<ByteArray> = with(http) {
        passwordRx.concatMap { password ->
            requestBytesPooled(HttpUtils.GET(Hero3Urls.setTime(password, time)), log)
        }.doOnNext {
            log.debug("setTime {}", HexDump.hexdump(ByteBuffer.wrap(it)))
        }
    }

}
