/*
 * Asks the user whether to switch to the best supported option, built as a localized prefix, the
 * option's nice string and a question mark. OK runs onOk, while the Cancel button and a back press
 * both reach onCancel through the cancel listener.
 */
package io.live4

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import io.live4.camera.FpsRes

class LiveStreamActivityResolutionChangeConfirmation1(private val activity: LiveStreamActivity, private val bestOption: FpsRes, private val onOk: () -> Unit, private val onCancel: () -> Unit) : Runnable {
    override fun run() {
        AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.not_supported_set_res) + " " + bestOption.niceString() + "?")
                .setPositiveButton(R.string.ok) { dialog, which -> onOk() }
                .setNegativeButton(R.string.cancel) { dialog, which -> dialog.cancel() }
                .setOnCancelListener(DialogInterface.OnCancelListener { onCancel() })
                .create().show()
    }
}
