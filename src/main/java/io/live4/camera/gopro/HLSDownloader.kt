/*
 * Fetches and parses HLS playlists over OkHttp and keeps re-polling them. downloadPlaylist fetches
 * and parses one playlist, with a timeout and retries. hls downloads the given URL and lets the
 * caller's selector pick a variant from it. If a variant is picked, its URI is resolved against
 * the first URL and that playlist is used; otherwise the first playlist is. The chosen playlist is
 * emitted once and then reloaded on a timer.
 */
package io.live4.camera.gopro

import com.vg.live.HLSPlaylist
import io.live4.apiclient.internal.HttpUtils
import io.live4.network.okString
import io.live4.timeout
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import rx.Observable
import java.util.concurrent.TimeUnit

object HLSDownloader {

    val highRes = { variants: List<HLSPlaylist.Variant> -> variants.maxByOrNull { it.height } }
    val lowRes = { variants: List<HLSPlaylist.Variant> -> variants.minByOrNull { it.height } }
    /**
     * Heights of zero or less are dropped before the middle index is taken; for heights 360, 720
     * and 1080 the index is 3/2 = 1, giving 720.
     */
    val mediumRes = { variants: List<HLSPlaylist.Variant> -> variants.filter { it.height > 0 }.sortedBy { it.height }.let { it.get(it.size/2) } }

    /**
     * Bodies that fail to parse are filtered out rather than raised, so the result can complete
     * without emitting; retry resubscribes the whole GET-parse-timeout chain up to three more
     * times.
     */
    fun downloadPlaylist(http: OkHttpClient, url: String): Observable<HLSPlaylist> {
        val httpReq = HttpUtils.GET(url)
        return http.okString(httpReq).map { HLSPlaylist.parseM3U8(it) }
                .filter { it != null }
                .map { it!! }
                .timeout(5, TimeUnit.SECONDS, "GET $url")
                .retry(3)
    }

    fun hls(url: String, http: OkHttpClient, pickVariant: (List<HLSPlaylist.Variant>) -> HLSPlaylist.Variant?)
    :Observable<Pair<String, HLSPlaylist>> =
    Observable.just(url)
            .concatMap { mediaUrl ->
                downloadPlaylist(http, mediaUrl)
                    .concatMap { mediaPlaylist ->
                        pickVariant(mediaPlaylist.variantList)?.let { highestRes ->
                            val highestResUrl = mediaUrl.toHttpUrlOrNull()!!.resolve(highestRes.uri!!).toString()
                            downloadPlaylist(http, highestResUrl)
                            .map { highestResUrl to it }
                        } ?: Observable.just(mediaUrl to mediaPlaylist)
                    }
            }
            .concatMap { (playlistUrl, playlist) ->
                val playlistUpdateDelay = (playlist.targetDuration * 1000 / 3).let { if (it == 0L) 1000L else it }
                // interval waits one delay before the first reload, and concatMap lets only one
                // reload run at a time.
                val playlistUpdates = Observable.interval(playlistUpdateDelay, TimeUnit.MILLISECONDS).concatMap { downloadPlaylist(http, playlistUrl) }
                val playlists = Observable.just(playlistUrl to playlist).concatWith(playlistUpdates.map { playlistUrl to it })
                playlists
            }
}
