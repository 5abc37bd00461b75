/*
 * Download error handler: on a range-not-satisfiable failure it fetches the camera's latest media
 * file URL and continues through NewUrlDownload, which reads back this object's camera, url,
 * cacheDir and allocator. Any other error is re-emitted unchanged.
 */
package io.live4.camera.pilot

import com.vg.live.worker.Allocator

import io.live4.camera.gopro.CameraDownloader

import java.io.File
import java.nio.ByteBuffer

import okhttp3.HttpUrl

import rx.Observable
import rx.functions.Func1

class DownloadRangeFallback(
		val camera: PilotCamera,
		val url: HttpUrl,
		val cacheDir: File,
		val allocator: Allocator
) : Func1<Throwable, Observable<out ByteBuffer>> {
	override fun call(e: Throwable): Observable<out ByteBuffer> {
		return if (CameraDownloader.requestRangeNotSatisfied(e)) {
			camera.getLatestMediaFileUrl().concatMap(NewUrlDownload(this))
		} else Observable.error(e)
	}
}
