/*
 * Builds on H4Camera but sends its record commands through Hero3 URLs and a Hero3 client that
 * share the inherited camera HTTP client. Stopping is delegated to that client, while starting
 * sends a raw request and then waits for a status.
 */
package io.live4.camera.gopro

import io.live4.apiclient.internal.HttpUtils
import io.live4.network.requestBytesPooled
import okhttp3.OkHttpClient
import org.slf4j.LoggerFactory
import rx.Observable
import rx.functions.Action1
import java.net.DatagramSocket

class HPlusCamera(cameraHttpBuilder: OkHttpClient.Builder = OkHttpClient.Builder(), bindSocket: Action1<DatagramSocket> = Action1 {}, macAddr: String = "01:02:03:04:05:06")
    : H4Camera(cameraHttpBuilder, bindSocket, macAddr) {

    private val log = LoggerFactory.getLogger(HPlusCamera::class.java)

    private val hero3 = Hero3(Observable.just("password"), cameraHttp)

    override fun stopRecord(): Observable<Hero3Status> {
        return hero3.stopRecord()
    }

    // concat subscribes in order, so the last media file is cached before the start request goes
    // out; the stream then ends with one status from sharedStatusUpdates.
    override fun startRecord(): Observable<GoproStatus>
            = Observable.concat(

            cacheLastMediaFile().toObservable(),

            cameraHttp.requestBytesPooled(HttpUtils.GET(Hero3Urls.startRecord("password")), log)
                .doOnNext { lastStartRecordTime = System.currentTimeMillis() }
                .concatMap { sharedStatusUpdates.take(1) }
                .doOnSubscribe { log.debug("doStartRecord subscribe") }

    )

    override fun resetEncoder(): Observable<Boolean> = Observable.just(true)

    // Any error while guessing the next file URL switches to cherokee's media file URL.
    override fun getLatestMediaFileUrl(): Observable<String> = guessNextMediaFileUrl().onErrorResumeNext { err->cherokee.mediaFileUrl }

    // The status is ignored; every call returns the same lag.
    override fun wallClockLag(status: GoproStatus): Long = -1300
}
