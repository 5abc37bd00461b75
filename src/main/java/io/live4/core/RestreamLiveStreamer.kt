/*
 * Before streaming, this Restream streamer fetches the account's channels and updates metadata on
 * the enabled ones with the signature. It then takes its RTMP target from the returned stream key
 * plus a fixed ingest URL, which a system property can override. It also relaxes the base retry
 * policy, so a publish-denied rejection is retried instead of ending the stream.
 */
package io.live4.core

import io.live4.analytics.LIVE4Analytics
import io.live4.restream.Restream
import io.live4.rtmp.CantPublishException
import io.live4.rtmp.isCantPublish
import io.live4.rtmp.isCellularOff
import io.live4.rtmp.isConnectTimeout
import io.live4.rtmp.isStreamUnpublished
import io.live4.rtmp.isWriteTimeout
import org.slf4j.LoggerFactory
import rx.Observable

class RestreamLiveStreamer(signature: String,
                           analytics: LIVE4Analytics,
                           private val restream: Restream,
                           internetAvailable: Observable<Boolean>)
    : RtmpLiveStreamer(signature, analytics, internetAvailable) {

    private val log = LoggerFactory.getLogger(CamCore::class.java)
    private val defaultUri = System.getProperty("live4.restream.rtmpUrl", "rtmp://eu-staging1.restream.io:1935/live")

    /**
     * Each step starts only after the previous one emits. The stream key and live URL are set as
     * side effects, so stream() must not run until this emits the streamer.
     */
    override fun createRtmpDestination(): Observable<RestreamLiveStreamer> =
            restream.channels()
                    .map { channels -> channels.filter { it.enabled }.map { it.id } }
                    .concatMap { channelIds -> restream.updateChannelsMeta(channelIds, signature) }
                    .concatMap { restream.streamKey() }
                    .doOnNext {
                        liveUrl = defaultUri
                        streamKey = it
                        log.debug("got restream stream key")
                    }
                    .map { this }

    @Suppress("UNCHECKED_CAST")
    override fun rtmpExceptionRetryStrategy(ex: Throwable): Observable<Any> {
        log.error("rtmpStream error $ex")
        val canPublishDenied = (ex as? CantPublishException)?.code == "NetStream.Publish.Denied"
        // Unpublished errors, and any can't-publish error whose code is not
        // "NetStream.Publish.Denied", fail at once. Every other error, denied included, waits for
        // internet before a retry.
        return if (!isStreamUnpublished(ex) && (!isCantPublish(ex) || canPublishDenied)) {
            // known transient errors are retried silently, anything else is logged before retrying
            if (!(isWriteTimeout(ex) || isConnectTimeout(ex) || isCellularOff(ex) || canPublishDenied)) {
                log.error("unknown rtmpStream error $ex", ex)
            }
            Observable.just(ex).whenInternetAvailable() as Observable<Any>
        } else {
            Observable.error(ex)
        }
    }
}
