package io.live4

import android.content.DialogInterface

/**
 * Click listener for video dismiss buttons.
 */
internal object UserVideosDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // This button only closes the dialog and requests no permission.
        dialog.dismiss()
    }
}
