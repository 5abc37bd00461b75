package io.live4

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Returns false when there is no package manager or no activity matches the intent.
 */
fun Context.activityExists(intent: Intent) : Boolean {
    val packageManager = this.packageManager
    val info = packageManager?.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
    return info != null
}
fun Context.showAdvancedWifiIfAvailable() {
    // Navigate to the advanced wifi page.
    val settingsIntent = Intent(Settings.ACTION_WIFI_IP_SETTINGS)
    // Falls back to the general wifi page when nothing handles the IP settings action.
    if (activityExists(settingsIntent)) {
        startActivity(settingsIntent)
    } else {
        startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
    }
}
fun Context.showSmartWifiDialog() {
    val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
        if (which == DialogInterface.BUTTON_POSITIVE) {
            dialog.dismiss()

            showAdvancedWifiIfAvailable()
        } else {
            dialog.dismiss()
        }
    }

    val builder = AlertDialog.Builder(this)
    builder.setTitle(R.string.settings_issue_detected).setMessage(R.string.smart_wifi_detected)
            .setNegativeButton(R.string.ignore, dialogClickListener)
            .setPositiveButton(R.string.open_wifi_settings, dialogClickListener).create()
    builder.show()
}
fun Context.showWriteSettingsDialog() {
    val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
        if (which == DialogInterface.BUTTON_POSITIVE) {
            dialog.dismiss()

            // Open the system page that lets this app modify system settings.
            val action = Settings.ACTION_MANAGE_WRITE_SETTINGS
            val intent = Intent(action)
            // The package URI opens the page for this app rather than the list of all apps.
            intent.data = Uri.parse("package:" + packageName)
            startActivity(intent)
        } else {
            dialog.dismiss()
        }
    }

    val builder = AlertDialog.Builder(this)
    builder.setTitle(R.string.settings_issue_detected).setMessage(R.string.write_settings_issue_detected)
            .setNegativeButton(R.string.ignore, dialogClickListener)
            .setPositiveButton(R.string.open_settings, dialogClickListener).create()
    builder.show()
}

fun isAndroid60() : Boolean {
    // Both checks must hold, so a device reporting API 23 with release "6.0.1" returns false.
    return Build.VERSION.SDK_INT == 23 && Build.VERSION.RELEASE == "6.0"
}
fun Context.needWriteSettings() : Boolean {
    // Because && short-circuits, canWrite is only called when isAndroid60 is true; every other
    // release returns false.
    return isAndroid60() && !Settings.System.canWrite(this)
}

/**
 * Evaluates to 14200.
 */
const val CONNECT_TIMEOUT : Long = 1420L * 10
