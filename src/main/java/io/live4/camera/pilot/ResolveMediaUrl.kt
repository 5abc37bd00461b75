/*
 * Resolves a media path against the camera base URL; a path that cannot be resolved throws a
 * NullPointerException.
 */
package io.live4.camera.pilot

import okhttp3.HttpUrl

import rx.functions.Func1

object ResolveMediaUrl : Func1<String, HttpUrl> {
	override fun call(mediaUrlPath: String) = PilotUrls.cameraUrl.resolve(mediaUrlPath)!!
}
