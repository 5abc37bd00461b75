/*
 * Logs the stored request at trace level on each response; the body itself is not logged.
 */
package io.live4.camera.pilot

import okhttp3.Request

import rx.functions.Action1

class ListMovsResponse(private val request: Request) : Action1<String> {

    override fun call(res: String) {
        PilotCamera.log.trace("ok {}", request)
    }
}
