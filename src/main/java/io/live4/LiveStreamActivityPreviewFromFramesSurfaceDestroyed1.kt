/*
 * A predicate that passes only surface events whose action string is exactly surfaceDestroyed.
 */
package io.live4

import io.live4.transcoder.RxSurface
import rx.functions.Func1

object LiveStreamActivityPreviewFromFramesSurfaceDestroyed1 : Func1<RxSurface.SurfaceEvent, Boolean> {
    override fun call(surfaceEvent: RxSurface.SurfaceEvent): Boolean {
        return "surfaceDestroyed" == surfaceEvent.action
    }
}
