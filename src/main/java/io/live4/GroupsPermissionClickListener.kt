/*
 * Starts the Facebook groups write-permission request when its dialog button is clicked.
 */
package io.live4

import android.content.DialogInterface

import com.vg.util.SentryUtil

internal class GroupsPermissionClickListener(private val ui: FacebookStreamingUI) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The request is built only inside this block, and its subscription goes into ui.all.
        // There is no observeOn, so results arrive on the emitting thread.
        ui.activity.disconnectFromGoproIfRequired {
            ui.all.add(
                ui.rxLoginManager.requestWriteToGroups()
                    .subscribe(SentryUtil.logErrorObserver("requestWriteToGroups", log))
            )
        }
    }
}
