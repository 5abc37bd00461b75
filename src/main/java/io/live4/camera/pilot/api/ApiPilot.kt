/*
 * Sends GET requests to the camera, resolving each command's uri against PilotUrls.cameraUrl and
 * running each request on the injected apiScheduler. The public overloads differ only in how they
 * build the uri string, by appending a value, a 1/0 flag or a file path, before passing it to one
 * of three private XML readers. Those readers parse each response into CmdStatusValue items and
 * retry failed requests or parses. Two of them also look up each item's status in
 * PilotResponseStatus and turn anything but OK into a PilotCameraException. Thumbnail and preview
 * requests skip XML and decode the raw byte stream into a Bitmap.
 */
package io.live4.camera.pilot.api

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.github.davidmoten.rx.RetryWhen

import io.live4.apiclient.internal.HttpUtils.GET
import io.live4.camera.pilot.PilotUrls
import io.live4.network.byteStream
import io.live4.network.ok
import io.live4.network.requestXML
import io.live4.network.syncResponseRx

import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS

import okhttp3.OkHttpClient

import org.slf4j.LoggerFactory

import com.vg.util.Utils

import rx.Observable
import rx.Scheduler

class ApiPilot(
        private val http: OkHttpClient,
        private val apiScheduler: Scheduler) {

    fun reqWiFiSsidPass(): Observable<Pair<String, String>> {
        return http.requestXML(GET(General.GET_SSID_PASS.uri().let(PilotUrls.cameraUrl::resolve)), log)
            .subscribeOn(apiScheduler)
            .map { doc ->
                val ssid = doc.getElementsByTagName("SSID").item(0)
                // If either tag is missing from the document, item(0) returns null for that
                // element.
                val pass = doc.getElementsByTagName("PASSPHRASE").item(0)
                Utils.text(ssid) to Utils.text(pass)
            }
            .retryWhen(retryStatus())
    }

    /**
     * The value string is parsed with Long.valueOf, so a non-numeric value ends the stream with a
     * NumberFormatException.
     */
    fun reqLong(ig: IntGetter): Observable<Long>
            = reqOne(ig.uri())
        .doOnNext { log.debug(it.toString()) }
        .map { x -> java.lang.Long.valueOf(x.value) }

    fun reqOne(ig: IntGetter): Observable<CmdStatusValue> = reqOne(ig.uri())

    fun reqOne(ss: StringSetter, value: String): Observable<CmdStatusValue>
            = reqOne(ss.uri() + value)

    /**
     * The flag is sent as a trailing 1 for true or 0 for false after the setter's uri.
     */
    fun reqOne(bs: BinarySetter, value: Boolean): Observable<CmdStatusValue>
            = reqOne(bs.uri() + (if (value) "1" else "0"))

    /**
     * Full status goes through a reader with no retry and no status check, and the hardware
     * version uses the string-based parser.
     */
    fun reqOne(g: General): Observable<CmdStatusValue> = when (g) {
        General.FULL_STATUS -> reqFullStatus(g.uri())
        General.GET_HW_VERSION -> reqOneWithString(g.uri())
        else -> reqOne(g.uri())
    }

    fun reqOne(cmd: CommandEnum): Observable<CmdStatusValue>
            = reqOne(cmd.uri())

    fun playbackRequest(pb: Playback, filePath: String): Observable<CmdStatusValue> {
        return when (pb) {
            Playback.DELETE_FILE -> reqOne(pb.uri() + filePath)
            Playback.DELETE_ALL_FILES -> reqOne(pb.uri())
            // Here the file path comes before the command uri, while DELETE_FILE appends the path
            // after it; DELETE_ALL_FILES ignores filePath.
            Playback.GET_MOVIE_INFO -> reqOneWithString(filePath + pb.uri())
            else -> Observable.error(Exception("Wrong playback request"))
        }
    }

    fun bitmapRequest(pb: Playback, filePath: String): Observable<Bitmap> {
        val path = when (pb) {
            Playback.GET_THUMBNAIL -> filePath + Playback.GET_THUMBNAIL.uri()
            Playback.GET_PREVIEW -> filePath + Playback.GET_PREVIEW.uri()
            else -> return Observable.error(Exception("Wrong bitmap request"))
        }

        // A failed fetch is retried up to three times, one second apart, before the error reaches
        // the subscriber.
        return http.syncResponseRx(GET(path.let(PilotUrls.cameraUrl::resolve)))
            .ok()
            .byteStream()
            .subscribeOn(apiScheduler)
            .map { BitmapFactory.decodeStream(it) }
            .retryWhen(RetryWhen.maxRetries(3).delay(1L, SECONDS).build())
    }

    // Each value is paired with its matching response status; anything but OK becomes an error
    private fun reqOne(uri: String): Observable<CmdStatusValue>
            = http.requestXML(GET(uri.let(PilotUrls.cameraUrl::resolve)), log)
        .subscribeOn(apiScheduler)
        .concatMapIterable { CmdStatusValue.fromDocument(it) }
        .retryWhen(retryStatus())
        .concatMap { r ->
            responseStatusObservable()
                .filter { it.status == r.status }
                .map { r to it }
        }
        .concatMap { (r, rs) ->
            when (rs.status) {
                // The retry sits upstream of this check, so only request and parse failures are
                // retried, never a non-OK status; an item whose status matches no
                // PilotResponseStatus value is dropped by the filter above and emits nothing.
                PilotResponseStatus.OK.status -> Observable.just(r)
                else -> Observable.error(PilotCameraException(rs.status))
            }
        }

    /**
     * Same pipeline as the private reqOne, except the document is parsed with fromDocumentString.
     */
    private fun reqOneWithString(uri: String): Observable<CmdStatusValue>
            = http.requestXML(GET(uri.let(PilotUrls.cameraUrl::resolve)), log)
        .subscribeOn(apiScheduler)
        .concatMapIterable { CmdStatusValue.fromDocumentString(it) }
        .retryWhen(retryStatus())
        .concatMap { r ->
            responseStatusObservable()
                .filter { it.status == r.status }
                .map { r to it }
        }
        .concatMap { (r, rs) ->
            when (rs.status) {
                PilotResponseStatus.OK.status -> Observable.just(r)
                else -> Observable.error(PilotCameraException(rs.status))
            }
        }

    private fun reqFullStatus(uri: String): Observable<CmdStatusValue> {
        log.debug("FullStatus: {}", uri)
        return http.requestXML(GET(uri.let(PilotUrls.cameraUrl::resolve)), log)
            .subscribeOn(apiScheduler)
            .concatMapIterable { CmdStatusValue.fromDocument(it) }
    }

    companion object {
        private val log = LoggerFactory.getLogger(ApiPilot::class.java)

        private fun responseStatusObservable() = Observable.from(PilotResponseStatus.values())

        /**
         * Allows up to two retries 100 ms apart, so at most three attempts, and logs each retry's
         * delay and cause.
         */
        private fun retryStatus() = RetryWhen
            .delay(100, MILLISECONDS)
            .maxRetries(2)
            .action { log.error("retry in {} msec because {}", it.durationMs(), it.throwable().toString()) }
            .build()
    }
}
