/*
 * Error callback that only logs a failed available fps/resolution lookup through PilotCamera's
 * logger.
 */
package io.live4.camera.pilot

import rx.functions.Action1

object AvailableFpsResErrorLogger : Action1<Throwable> {
	override fun call(e: Throwable) { PilotCamera.log.error("availableFpsRes error {}", e.toString()) }
}
