/*
 * Requests the Facebook publish-pages permission when its dialog button is clicked. The work
 * starts only inside the block passed to disconnectFromGoproIfRequired.
 */
package io.live4

import android.content.DialogInterface

import com.vg.util.SentryUtil

import rx.android.schedulers.AndroidSchedulers

internal class PagesPermissionClickListener(private val ui: FacebookStreamingUI) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, i: Int) {
        ui.activity.disconnectFromGoproIfRequired {
            // The subscription is kept in ui.all, and results are moved to the Android main
            // thread. Errors go to a logging observer tagged with the request name.
            ui.all.add(
                ui.rxLoginManager
                    .requestPublishPagesPermission()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        SentryUtil.logErrorObserver("requestPublishPagesPermission", log)
                    )
            )
        }
    }
}
