/*
 * Returns the index of the first entry whose resolution is the same instance as fpsRes.res, or 0
 * when none is.
 */
package io.live4.camera.pilot

import io.live4.camera.FpsRes

import rx.functions.Func1

class SetFpsResResult(private val fpsRes: FpsRes) : Func1<List<Pilot.FpsRes>, Int> {

    override fun call(r: List<Pilot.FpsRes>): Int {
        return r.filter { PilotStatus.res(it) === fpsRes.res }.map(Pilot.FpsRes::index).firstOrNull() ?: 0
    }
}
