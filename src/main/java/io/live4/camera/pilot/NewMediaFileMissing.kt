/*
 * Error callback that debug-logs the constructor URL together with the failure as a missing media
 * file.
 */
package io.live4.camera.pilot

import okhttp3.HttpUrl

import rx.functions.Action1

class NewMediaFileMissing(private val newUrl: HttpUrl) : Action1<Throwable> {
	override fun call(e: Throwable) {
		PilotCamera.log.debug("newMediaFile doesnt exist at {} {}", newUrl, e)
	}
}
