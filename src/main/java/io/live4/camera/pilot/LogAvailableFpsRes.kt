/*
 * Debug-logs each available entry as index, name, width x height @ frame rate; a null resolution
 * logs both dimensions as null.
 */
package io.live4.camera.pilot

import rx.functions.Action1

object LogAvailableFpsRes : Action1<List<Pilot.FpsRes>> {
	override fun call(list: List<Pilot.FpsRes>) {
		for (res in list) PilotCamera.log.debug("{} {} {}x{}@{}", res.index, res.name, res.resolution?.width, res.resolution?.height, res.frameRate)
	}
}
