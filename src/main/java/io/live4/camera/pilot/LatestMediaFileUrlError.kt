/*
 * Logs a failure of the latest-media-file lookup at error level, as text.
 */
package io.live4.camera.pilot

import rx.functions.Action1

object LatestMediaFileUrlError : Action1<Throwable> {

    override fun call(e: Throwable) {
        PilotCamera.log.error("getLatestMediaFileUrl error {}", e.toString())
    }
}
