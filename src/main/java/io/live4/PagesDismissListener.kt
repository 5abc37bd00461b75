/*
 * Click listener that closes the dialog whichever button was pressed.
 */
package io.live4

import android.content.DialogInterface

internal object PagesDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
