/*
 * Action0 hook that logs the stored request at trace level when run.
 */
package io.live4.camera.pilot

import okhttp3.Request

import rx.functions.Action0

class ListMovsRequest(private val request: Request) : Action0 {

    override fun call() {
        PilotCamera.log.trace("request {}", request)
    }
}
