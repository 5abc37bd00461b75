/*
 * Converts each camera FpsRes entry to a VideoResolution through PilotStatus.res, keeping order.
 */
package io.live4.camera.pilot

import io.live4.camera.VideoResolution

import rx.functions.Func1

object Resolutions : Func1<List<Pilot.FpsRes>, List<VideoResolution>> {

    override fun call(r: List<Pilot.FpsRes>): List<VideoResolution> = r.map { PilotStatus.res(it) }
}
