/*
 * Resolves a new media path against the camera URL, probes it with a ranged GET and then downloads
 * it.
 */
package io.live4.camera.pilot

import io.live4.apiclient.internal.HttpUtils
import io.live4.network.ok
import io.live4.network.syncResponseRx

import java.nio.ByteBuffer

import rx.Observable
import rx.functions.Func1
import rx.schedulers.Schedulers

class NewUrlDownload(private val fallback: DownloadRangeFallback) : Func1<String, Observable<ByteBuffer>> {

	override fun call(urlPath: String?): Observable<ByteBuffer> {
		val newUrl = PilotUrls.cameraUrl.resolve(urlPath!!)
		// A path that fails to resolve, or that equals the URL already being downloaded, ends the
		// stream empty, so the same file is not fetched again.
		return if (newUrl != null && fallback.url != newUrl) {
			PilotCamera.log.debug("new url {}", newUrl)
			// The probe runs on the io scheduler. If it fails, the failure is logged and
			// propagates, and the download is skipped.
			fallback.camera.cameraHttp.syncResponseRx(HttpUtils.GETRange(newUrl, 0, 0)).ok()
				.subscribeOn(Schedulers.io())
				.doOnNext(NewMediaFileExists(newUrl))
				.doOnError(NewMediaFileMissing(newUrl))
				.concatMap {
					fallback.camera.download(fallback.cacheDir, newUrl, fallback.allocator) }
		} else {
			PilotCamera.log.info("end of stream. no new url {} == {}", fallback.url, newUrl)
			Observable.empty<ByteBuffer>()
		}
	}
}
