/*
 * Response callback that debug-logs the URL given at construction as an existing media file; it
 * does not read the response.
 */
package io.live4.camera.pilot

import okhttp3.HttpUrl
import okhttp3.Response

import rx.functions.Action1

class NewMediaFileExists(private val newUrl: HttpUrl) : Action1<Response> {
	override fun call(it: Response) {
		PilotCamera.log.debug("newMediaFile exists at {}", newUrl)
	}
}
