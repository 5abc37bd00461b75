/*
 * Logs the fixed text surfaceCreated at debug level and ignores the event's contents, whatever
 * action it carries.
 */
package io.live4

import android.view.SurfaceHolder

import io.live4.transcoder.RxSurface

import rx.functions.Action1

internal object MainLiveStreamActivityOnCreate12 : Action1<RxSurface.SurfaceEvent> {
    override fun call(event: RxSurface.SurfaceEvent) {
        log.debug(SurfaceHolder.Callback::surfaceCreated.name)
    }
}
