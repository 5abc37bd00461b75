/*
 * Frame stream transformer that returns its input observable as is, adding no operators.
 */
package io.live4.camera.pilot

import com.vg.live.video.AVFrame

import rx.Observable
import rx.functions.Func1

object IdentityFrames : Func1<Observable<AVFrame>, Observable<AVFrame>> {
	override fun call(observable: Observable<AVFrame>) = observable
}
