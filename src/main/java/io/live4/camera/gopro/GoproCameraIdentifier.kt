/*
 * Finds out which GoPro model is reachable and returns the matching ICamera client for it. It
 * waits until any of three camera HTTP endpoints answers. It then merges two model probes: an
 * H3-style probe that first powers the camera on, and an H4-style version query. Unknown results
 * are dropped, and exactly one distinct model must remain. If none remains, it retries every 3
 * seconds. The model then picks one of four camera objects built up front from the same HTTP
 * builder.
 */
package io.live4.camera.gopro

import org.apache.commons.text.StringEscapeUtils
import com.github.davidmoten.rx.RetryWhen
import com.vg.util.SentryUtil
import io.live4.apiclient.internal.HttpUtils
import io.live4.camera.ICamera
import io.live4.ignoreErrors
import io.live4.logEach
import io.live4.network.discardBody
import io.live4.network.syncResponseRx
import io.live4.timeout
import okhttp3.OkHttpClient
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rx.Observable
import rx.functions.Action1
import rx.schedulers.Schedulers
import java.net.DatagramSocket
import java.util.NoSuchElementException
import java.util.concurrent.TimeUnit

class GoproCameraIdentifier {

    companion object {
        val log: Logger = LoggerFactory.getLogger(GoproCameraIdentifier::class.java)

        private val URL_80_BACPAC = "http://${BacPacUrls.CameraAddress}:80/bacpac/cv"
        private val URL_80 = "http://${BacPacUrls.CameraAddress}:80/"
        private val URL_8080 = "http://${BacPacUrls.CameraAddress}:8080/"
    }

    fun identifyGoproCamera(
        cameraHttpBuilder: OkHttpClient.Builder,
        bindUdpSocket: Action1<DatagramSocket>,
        macAddr: String
    ): Observable<ICamera> {

        val h3Camera = H3Camera(cameraHttpBuilder)
        val h4Camera = H4Camera(cameraHttpBuilder, bindUdpSocket, macAddr)
        val h6Camera = H6Camera(cameraHttpBuilder, bindUdpSocket, macAddr)
        val hPlusCamera = HPlusCamera(cameraHttpBuilder, bindUdpSocket, macAddr)

        // The version is read only after powerOnH3Camera emits true. Errors are logged before
        // ignoreErrors.
        val h3model = powerOnH3Camera(h3Camera)
            .concatMap { h3Camera.version() }
            .doOnNext { log.debug("h3 model '{}'", StringEscapeUtils.escapeJava(it)) }
            .map { GoproModel.fromVersion(it) }
            .doOnError { log.error("h3 connect error {}", it.toString()) }
            .ignoreErrors()

        val h4model = h4Camera
            .version()
            .doOnNext { log.debug("h4 model '{}'", StringEscapeUtils.escapeJava(it)) }
            .map { GoproModel.fromVersion(it) }
            .doOnError { log.error("h4 connect error {}", it.toString()) }
            .ignoreErrors()

        // waitUntilHttpResponds emits one value, so the probes run once per subscription. If every
        // probe yields nothing or only UNKNOWN, single throws NoSuchElementException, which
        // triggers the 3-second retry. Two different models make single fail with another
        // exception, which is not retried.
        return waitUntilHttpResponds(cameraHttpBuilder.build(), URL_80_BACPAC, URL_80, URL_8080)
            .concatMap { Observable.merge(h3model, h4model) }
            .filter { GoproModel.UNKNOWN !== it }
            .distinct()
            .single()
            .retryWhen(RetryWhen.delay(3, TimeUnit.SECONDS).retryWhenInstanceOf(NoSuchElementException::class.java).action { log.error("Forever retry to connect") }.build())
            .concatMap { model ->
                when (model) {
                    // The H3 family, including plain HERO, is driven by H3Camera.
                    GoproModel.H3_WHITE, GoproModel.H3_SILVER, GoproModel.H3_BLACK, GoproModel.H3_PLUS_SILVER, GoproModel.H3_PLUS_BLACK, GoproModel.HERO -> Observable.just(h3Camera)

                    GoproModel.HERO_PLUS_LCD, GoproModel.HERO_PLUS -> Observable.just(hPlusCamera)
                    GoproModel.H4_BLACK, GoproModel.H4_SILVER, GoproModel.H4_SESSION -> Observable.just(h4Camera)

                    // HERO_2018 and the H5 to H7 models share the H6Camera client.
                    GoproModel.HERO_2018, GoproModel.H5_BLACK, GoproModel.H5_SESSION, GoproModel.H6_BLACK, GoproModel.H7_WHITE, GoproModel.H7_SILVER, GoproModel.H7_BLACK -> Observable.just(h6Camera)

                    else -> {
                        // Models matched by no branch are reported and end the stream with an
                        // error instead of a camera.
                        SentryUtil.sentryEvent("unknown gopro camera model $model")
                        Observable.error<ICamera>(RuntimeException("unknown camera model"))
                    }
                }
            }
    }

    private fun powerOnH3Camera(h3Camera: H3Camera): Observable<Boolean> {
        // setPower may emit false first. skipWhile and take(1) wait for the first true, so a
        // stream of only false completes empty.
        return h3Camera.setPower(true)
            .doOnNext { power -> log.debug("powerOnH3Camera power status {}", power) }
            .skipWhile { !it }.take(1)
    }

    /**
     * Every URL is polled in parallel on io threads. Each attempt times out after 1 second and is
     * retried 500 ms after any error, with no limit. take(1) keeps the first success as a single
     * true.
     */
    private fun waitUntilHttpResponds(httpClient: OkHttpClient, vararg urls: String): Observable<Boolean> {
        return Observable.from(urls)
            .flatMap { url ->
                httpClient.syncResponseRx(HttpUtils.GET(url))
                    .doOnNext { it.discardBody() }
                    .subscribeOn(Schedulers.io())
                    .timeout(1_000, TimeUnit.MILLISECONDS, "GET $url")
                    .retryWhen { it.delay(500, TimeUnit.MILLISECONDS) }
                    .map { true }
            }
            .take(1)
            .logEach("cameraHttpIsAccessible", log)
    }


}
