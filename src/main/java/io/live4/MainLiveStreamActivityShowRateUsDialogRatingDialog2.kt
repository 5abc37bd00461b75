/*
 * Rating dialog threshold listener that ignores the thresholdCleared flag and hands a callback to
 * disconnectFromGoproIfRequired.
 */
package io.live4

import com.codemybrainsout.ratingdialog.RatingDialog

internal class MainLiveStreamActivityShowRateUsDialogRatingDialog2(private val activity: MainLiveStreamActivity) : RatingDialog.Builder.RatingThresholdClearedListener {
    override fun onThresholdCleared(ratingDialog: RatingDialog, rating: Float, thresholdCleared: Boolean) {
        activity.disconnectFromGoproIfRequired {
            // Opening the store and dismissing the dialog both run inside the callback, so they
            // happen only when disconnectFromGoproIfRequired calls it.
            activity.openPlayStore()
            ratingDialog.dismiss()
        }
    }
}
