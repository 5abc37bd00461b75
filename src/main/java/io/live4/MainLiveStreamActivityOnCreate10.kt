/*
 * Passes only surface events whose action equals the name of the SurfaceHolder.Callback
 * surfaceCreated method.
 */
package io.live4

import android.view.SurfaceHolder

import io.live4.transcoder.RxSurface

import rx.functions.Func1

internal object MainLiveStreamActivityOnCreate10 : Func1<RxSurface.SurfaceEvent, Boolean> {
    override fun call(event: RxSurface.SurfaceEvent): Boolean {
        return SurfaceHolder.Callback::surfaceCreated.name == event.action
    }
}
