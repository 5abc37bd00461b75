/*
 * Shows a dialog asking to set video mode, where OK runs onOk. The Cancel button calls
 * dialog.cancel(), so both that button and a back press reach onCancel through the one cancel
 * listener.
 */
package io.live4

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

class LiveStreamActivityModeChangeConfirmation1(private val activity: LiveStreamActivity, private val onOk: () -> Unit, private val onCancel: () -> Unit) : Runnable {
    override fun run() {
        AlertDialog.Builder(activity)
                .setMessage(R.string.confirm_set_video_mode)
                .setPositiveButton(R.string.ok) { dialog, which -> onOk() }
                .setNegativeButton(R.string.cancel) { dialog, which -> dialog.cancel() }
                .setOnCancelListener(DialogInterface.OnCancelListener { onCancel() })
                .create().show()
    }
}
