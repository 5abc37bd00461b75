/*
 * Debug-logs each surface event it receives, formatted with the event's own string form.
 */
package io.live4

import io.live4.transcoder.RxSurface

import rx.functions.Action1

internal object MainLiveStreamActivityOnCreate11 : Action1<RxSurface.SurfaceEvent> {
    override fun call(surfaceEvent: RxSurface.SurfaceEvent) {
        log.debug("{}", surfaceEvent)
    }
}
