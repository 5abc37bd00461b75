/*
 * Requests the Facebook user-videos permission when its dialog button is clicked. The request
 * starts only inside the block passed to disconnectFromGoproIfRequired. Its subscription is stored
 * in ui.all, and errors go to a logging observer.
 */
package io.live4

import android.content.DialogInterface

import com.vg.util.SentryUtil

import io.live4.facebook.RxLoginManager

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

/**
 * Click listener for video permission buttons.
 */
internal class UserVideosPermissionClickListener(
    private val ui: FacebookStreamingUI,
    private val onPermissionGranted: () -> Unit
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        ui.activity.disconnectFromGoproIfRequired {
            ui.all.add(
                ui.rxLoginManager
                    .requestUserVideosPermission()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(Action1 { grant ->
                        if (grant === RxLoginManager.PermissionGrant.GRANTED) {
                            // doOnNext follows observeOn, so this callback runs on the main
                            // thread. Any grant other than GRANTED skips it.
                            onPermissionGranted.invoke()
                        }
                    })
                    .subscribe(
                        SentryUtil.logErrorObserver("requestUserVideosPermission", log)
                    )
            )
        }
    }
}
