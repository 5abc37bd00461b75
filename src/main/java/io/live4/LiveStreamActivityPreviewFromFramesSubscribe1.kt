/*
 * Rebinds the camera preview on each texture surface event. Any earlier preview subscription is
 * dropped first. On surface creation, the shared frames are rendered onto the TextureView while a
 * one-shot observer drives the loading spinner. Both subscriptions are grouped, stored on the
 * camera under the key preview so the next event can cancel them, and added to the activity's all
 * set.
 */
package io.live4

import android.os.Bundle
import android.view.TextureView
import android.view.View
import android.widget.ProgressBar
import com.vg.android.RxCodec
import com.vg.live.video.AVFrame
import com.vg.live.worker.Allocator
import com.vg.util.SentryUtil
import io.live4.camera.gopro.GoproCamera
import io.live4.transcoder.RxSurface
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.subscriptions.CompositeSubscription

class LiveStreamActivityPreviewFromFramesSubscribe1(private val activity: LiveStreamActivity, private val camera: GoproCamera, private val sharedPreviewFrames: Observable<AVFrame>, private val surfaceDestroyed: Observable<*>, private val allocator: Allocator) : Action1<RxSurface.SurfaceEvent> {
    override fun call(surfaceEvent: RxSurface.SurfaceEvent) {
        // This runs for every event, destroyed included, so rendering to the old surface stops
        // before anything else happens.
        camera.getSub("preview").unsubscribe()
        if ("surfaceCreated" != surfaceEvent.action) return
        // If the texture is not yet available, nothing is bound for this event.
        if (activity.findViewById<TextureView>(R.id.textureView).isAvailable) {
            val mainScreenRender = RxCodec.renderFrames(activity.findViewById<TextureView>(R.id.textureView).surfaceTexture!!, sharedPreviewFrames, surfaceDestroyed, allocator)
            // The spinner shows when this observer subscribes and hides once take(1) unsubscribes
            // after the first frame. That same moment logs preview_appeared and calls
            // previewAppeared.
            val spinner = sharedPreviewFrames.doOnSubscribe {
                activity.findViewById<ProgressBar>(R.id.previewProgressBar).visibility = View.VISIBLE
            }.doOnUnsubscribe {
                activity.analytics.logEvent("preview_appeared", Bundle().apply { putBoolean("preview_shown", true) })
                activity.findViewById<ProgressBar>(R.id.previewProgressBar).visibility = View.GONE
                activity.previewAppeared(sharedPreviewFrames)
            }.unsubscribeOn(AndroidSchedulers.mainThread()).take(1).subscribe(SentryUtil.logErrorObserver("observing preview spinner", activity.log))
            val sub = CompositeSubscription(mainScreenRender, spinner)
            camera.putSub("preview", sub)
            activity.all.add(sub)
        }
    }
}
