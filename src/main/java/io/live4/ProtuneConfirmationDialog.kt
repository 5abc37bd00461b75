/*
 * Shows a confirm dialog for disabling Protune. Ok calls onOk, and any cancel calls onCancel.
 */
package io.live4

import androidx.appcompat.app.AlertDialog

class ProtuneConfirmationDialog(
        private val activity: LiveStreamActivity,
        private val onOk: () -> Unit,
        private val onCancel: () -> Unit
) : Runnable {

    override fun run() {
        AlertDialog.Builder(activity)
                .setMessage(R.string.confirm_disable_protune)
                .setPositiveButton(R.string.ok) { _, _ -> onOk.invoke() }
                .setNegativeButton(R.string.cancel) { di, _ -> di.cancel() }
                .setOnCancelListener { onCancel.invoke() }
                .create().show()
    }
}
