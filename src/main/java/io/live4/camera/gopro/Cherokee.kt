/*
 * Reads media from a camera's HTTP server on port 8080 by scraping its directory listings, and
 * builds or advances GoPro-style file names. Every request goes through executeUrl and
 * executeRequest, which apply the shared delay and trace logging. The DCIM path is looked up once
 * by getDCIM and cached in dcim. Folder discovery and file listing chain from that path: DCIM,
 * then NNNGOPRO folders, then the files inside them.
 */
package io.live4.camera.gopro

import com.google.gson.Gson
import io.live4.apiclient.internal.HttpUtils
import io.live4.network.discardBody
import io.live4.network.ok
import io.live4.network.responseRx
import java.util.Locale
import java.util.NoSuchElementException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.apache.commons.io.FilenameUtils
import org.jsoup.Jsoup
import org.slf4j.LoggerFactory
import rx.Observable

class Cherokee(
  private val client: OkHttpClient
) {

  /**
   * Set by the first successful getDCIM lookup, so later calls skip the network probe.
   */
  private var dcim: String? = null

  val mediaFolder: Observable<String>
    get() = getDCIM()
        .flatMap {
          // The DCIM path ends with "/", because it is the rawPath of a URL ending in a slash, so
          // the query can be appended directly.
          executeUrl("http://${BacPacUrls.CameraAddress}:8080${it}${NEWEST_FIRST}")
        }
        .flatMap {
          val html = it.body!!.string()
          val path = it.request.url.toUri().rawPath
          val list = parseHtml(html)
          // only folders named like "100GOPRO" hold media files
          val folders = list.filter { it.matches("[0-9]+GOPRO".toRegex()) }.map { path + it }
          if (folders.isNotEmpty()) {
            Observable.from(folders)
          } else {
            // An empty match fails the stream and puts the scraped names in the message, rather
            // than completing with nothing.
            Observable.error<String>(NoSuchElementException("media folder not found $list"))
          }
        }

  val mediaFileUrl: Observable<String>
    get() = listMediaFileUrls().filter { it.endsWith(DEFAULT_EXTENSION) }.first()

  val gpMediaList: Observable<GPMediaList>
    get() = executeUrl("$mediaServerBaseUrl/gp/gpMediaList")
      .map { it.body!!.string() }
      .map { Gson().fromJson(it, GPMediaList::class.java) }

  val leinfoSav: Observable<ByteArray>
    get() = getDCIM().concatMap { executeUrl("http://${BacPacUrls.CameraAddress}:8080${it}leinfo.sav") }
      .map { it.body!!.bytes() }

  // Newer cameras serve DCIM under /videos, older ones at the root; the found path is cached.
  fun getDCIM(): Observable<String> {
    val cached = dcim
    return if (cached != null) Observable.just(cached) else {
      val videos = executeUrl("http://${BacPacUrls.CameraAddress}:8080/videos/DCIM/")
      val root = executeUrl("http://${BacPacUrls.CameraAddress}:8080/DCIM/")
      // The root URL is requested only if the /videos request errors; the body is discarded
      // because only the resolved path is used.
      videos.onErrorResumeNext(root).doOnNext { it.discardBody() }
          .map {
            val path = it.request.url.toUri().rawPath
            log.debug("getDcim {}", path)
            this.dcim = path
            path
          }
    }
  }

  fun listMediaFileUrls(): Observable<String> = mediaFolder
      .flatMap {
        var url = "http://${BacPacUrls.CameraAddress}:8080${it}"
        // Folder paths come from mediaFolder as path plus name with no trailing slash, e.g.
        // "/videos/DCIM/100GOPRO", so a slash is added.
        if (!url.endsWith("/")) {
          url += "/"
        }
        executeUrl("${url}?dd&order=D")
      }.flatMap { response ->
        val html = response.body!!.string()
        val list = parseHtml(html)
        log.trace("media files list parsed {} items", list.size)
        // rawPath excludes the query and ends with "/", giving e.g.
        // "/videos/DCIM/100GOPRO/GOPR0001.LRV".
        Observable.from(list.map { response.request.url.toUri().rawPath + it })
      }

  private fun executeUrl(url: String): Observable<Response> {
    val request = HttpUtils.GET(url)
    return executeRequest(request)
  }

  private fun executeRequest(request: Request): Observable<Response> {
    var o = client.responseRx(request).ok()
    // DELAY_MSEC is read when each request is built, so changing it affects only requests made
    // afterwards.
    if (DELAY_MSEC > 0) o = o.delay(DELAY_MSEC, TimeUnit.MILLISECONDS)
    o = o.doOnSubscribe {
      log.trace("{} {}", request.method, request.url.toString())
    }
    return o
  }

  companion object {

    const val NEWEST_FIRST = "?dd&order=D"
    var DELAY_MSEC: Long = 0L


    fun parseHtml(html: String): List<String> {
      val list = mutableListOf<String>()
      Jsoup.parse(html).getElementsByTag("a").forEach {
        // A link is kept only when the last segments of its href and its text match once a
        // trailing slash is removed, e.g. href and text "100GOPRO/" both give "100GOPRO".
        val nameExpected = FilenameUtils.getName(it.attr("href").replace("/$".toRegex(), ""))
        val nameActual = FilenameUtils.getName(it.text().replace("/$".toRegex(), ""))
        if (nameActual == nameExpected) {
          list.add(nameActual)
        }
      }
      return list
    }

    // media server of the camera on its own Wi-Fi network
    val mediaServerBaseUrl: HttpUrl = "http://${BacPacUrls.CameraAddress}:8080".toHttpUrlOrNull()!!

    fun lastMediaFile(gpMediaList: GPMediaList): String? {
      // Returns null when the media array or the last entry's fs is null or empty.
      return ((gpMediaList.media ?: emptyArray()).lastOrNull()?.fs?.lastOrNull()?.n)
    }

    fun buildFileUrl(@Suppress("SameParameterValue") dcim: String,
                     @Suppress("SameParameterValue") looping: Boolean,
                     folderIdx: Int,
                     loopSeqIdx: Int, fileIdx: Int): String {
      // Example: looping with loopSeqIdx 1 and fileIdx 23 gives "G0010023.LRV"; otherwise
      // "GOPR0023.LRV". A dcim of "/DCIM/" and folderIdx 100 give "/DCIM/100GOPRO/GOPR0023.LRV".
      val name = if (looping) {
        "G%03d%04d$DEFAULT_EXTENSION".format(loopSeqIdx, fileIdx)
      } else {
        "GOPR%04d$DEFAULT_EXTENSION".format(fileIdx)
      }
      return "$dcim$folderIdx" + "GOPRO/" + name
    }

    fun nextMediaName(filename: String): String {
      val name = FilenameUtils.getBaseName(filename)
      // Examples: "GOPR0042.MP4" gives "GP010042.MP4", "GP010042.MP4" gives "GP020042.MP4", and
      // "G0010042.MP4" gives "G0010043.MP4". Any other name is returned unchanged.
      if (name.startsWith("GOPR")) {
        return ("GP01" + filename.substring(4))
      } else if ("GP[0-9][0-9].*".toRegex().matches(name)) {
        val chapter = name.substring(2, 4).toInt()
        return "GP%02d%s".format(Locale.US, chapter + 1, filename.substring(4))
      } else if ("G[0-9]{7}".toRegex().matches(name)) {
        val chapter = name.substring(1, 4).toInt()
        val id = name.substring(4, 8).toInt()
        return "G%03d%04d%s".format(Locale.US, chapter, id + 1, filename.substring(8))
      }
      return  filename
    }

    fun maybeNextMediaName(filename: String?): String? {
      if (filename.isNullOrBlank()) return null
      if (filename?.length != 12) return null
      // The name must be exactly 12 characters; characters 4 to 7 are parsed as the number, and
      // non-digits throw NumberFormatException. Example: "GOPR0042.MP4" gives "GOPR0043.LRV".
      val id = filename?.substring(4, 8)?.toInt()!! + 1
      return "GOPR%04d%s".format(Locale.US, id, ".LRV")
    }

    internal val log = LoggerFactory.getLogger(Cherokee::class.java)

    /**
     * Mutable and shared: it is read by the mediaFileUrl filter and by buildFileUrl.
     */
    var DEFAULT_EXTENSION = ".LRV"
  }
}
