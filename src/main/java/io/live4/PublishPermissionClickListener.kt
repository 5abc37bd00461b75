/*
 * Requests Facebook publish permissions when its dialog button is clicked. The work starts only
 * inside the block passed to disconnectFromGoproIfRequired.
 */
package io.live4

import android.content.DialogInterface

import com.vg.util.SentryUtil

import rx.android.schedulers.AndroidSchedulers

internal class PublishPermissionClickListener(private val ui: FacebookStreamingUI) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        ui.activity.disconnectFromGoproIfRequired {
            // Results are observed on the Android main thread, and the subscription is stored in
            // ui.all. Errors reach a logging observer tagged "requestPublishPermissions".
            ui.all.add(
                ui.rxLoginManager
                    .requestPublishPermissions()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        SentryUtil.logErrorObserver("requestPublishPermissions", log)
                    )
            )
        }
    }
}
