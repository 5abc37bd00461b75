package io.live4

import android.view.ViewGroup

/**
 * Containers and alerts a streaming screen exposes to its UI.
 */
interface IStreamingActivity {
    fun getThePreviewContainer(): ViewGroup
    fun getDialogContainer(): ViewGroup
    fun showCantStartStreamAlert(message: Int)
    fun getComments(): LiveCommentsView
    fun getCommentsAndReactionsContainer(): ViewGroup
}
