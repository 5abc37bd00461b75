package io.live4

import android.content.Context
import android.content.Intent
import android.net.Uri

import io.live4.analytics.LIVE4Analytics

/**
 * Opens the mail app with a message to support; the source names the screen it came from.
 */
object ContactSupport {
    private const val SUPPORT_EMAIL = "support@streamapp.example"

    fun sendEmailToSupport(context: Context, source: String, analytics: LIVE4Analytics) {
        analytics.logEvent(source)
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$SUPPORT_EMAIL"))
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
        context.startActivity(Intent.createChooser(intent, source).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
