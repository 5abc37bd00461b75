/*
 * Dialog button listener that only dismisses the dialog, whichever button was pressed.
 */
package io.live4

import android.content.DialogInterface

internal object MainLiveStreamActivityShowCantStartStreamAlert11 : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        di.dismiss()
    }
}
