/*
 * Refreshes the Facebook destination panel when a Profile arrives, then wires the privacy button.
 * The destination comes from the saved privacy, group and page in ui.prefs. With no saved privacy,
 * the panel falls back to the public label and icon. The button opens PermissionsActivity for a
 * result.
 */
package io.live4

import android.content.Intent
import android.view.View
import android.widget.Button

import com.facebook.Profile

import rx.functions.Action1

internal class FbProfileSubscriber(private val ui: FacebookStreamingUI,
                                   private val activity: AbstractStreamingActivity
) : Action1<Profile> {
    override fun call(profile: Profile) {
        val privacy = ui.prefs.privacy
        val group = ui.prefs.group
        val page = ui.prefs.page

        // The group and page may still be null here; only privacy decides which branch runs.
        if (privacy != null) {
            ui.updateStreamDestination(privacy, group, page)
        } else {
            val currentProfile = Profile.getCurrentProfile()
            ui.refreshFbPanel(currentProfile, R.string.fb_privacy_public, R.drawable.ic_fb_public_24x24)
        }

        // setOnClickListener replaces any earlier listener, so repeated profile emissions leave
        // exactly one click handler.
        val button = ui.dialog.findViewById<Button>(R.id.fbPrivacyButton)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(activity, PermissionsActivity::class.java)
                activity.startActivityForResult(intent, REQUEST_CODE_CHANGE_PRIVACY)
            }
        })
    }

    companion object {
        /**
         * The activity's result handling must match this request code to pick up the privacy
         * change.
         */
        internal val REQUEST_CODE_CHANGE_PRIVACY = 14
    }
}
