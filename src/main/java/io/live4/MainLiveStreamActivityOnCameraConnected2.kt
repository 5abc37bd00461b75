/*
 * Click handler for the start-live button that runs a chain of checks before a stream starts. With
 * no login at all, it shows a dialog whose positive button opens the login screen. When logged in
 * but the internet check fails, it opens the mobile data dialog instead. A streaming surface that
 * asks for the buy poster sends the user to purchase. Otherwise a Restream login needs at least
 * one enabled channel before startStreaming, and any other login starts streaming at once.
 */
package io.live4

import android.content.Intent
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.vg.util.SentryUtil

import io.live4.billy.Live4Products

import io.live4.restream.RxRestreamApi

import rx.functions.Action1
import rx.functions.Func1

internal class MainLiveStreamActivityOnCameraConnected2(private val activity: MainLiveStreamActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.hideKeyboard()
        if (!activity.isLoggedInAny()) {
            AlertDialog.Builder(activity)
                    .setTitle(R.string.login_required)
                    .setMessage(R.string.login_to_continue)
                    .setNegativeButton(R.string.cancel) { di, which -> di.dismiss() }
                    .setPositiveButton("Login") { di, which ->
                        di.dismiss()
                        val i = Intent(activity, LoginActivity::class.java)
                        activity.startActivity(i)
                    }
                    .create()
                    .show()
        } else {
            // Blocks the calling thread until the availability observable emits; take(1) keeps
            // only that first value, so the check reflects the state at the moment of the click.
            val isInternetAvailable = activity.appState.cellular().cellularInternetAvailable().take(1).toBlocking().first()
            // The !! means a null value throws here rather than counting as no internet.
            if (isInternetAvailable!!) {
                SentryUtil.sentryBread("startLiveButton clicked. starting stream")

                val surface = activity.streamingUI
                // A null streamingUI skips the poster check and goes on as if no purchase were
                // needed.
                if (surface != null && surface.needShowBuyPoster()) {
                    activity.goToBuyActivity(Live4Products.SKU_DEFAULT, Live4Products.regularFbStreamingSKUs)
                } else {
                    // The subscription is added to the activity's all collection, and take(1) ends
                    // it after the first channel list.
                    if (activity.isLoggedInRestream()) {
                        // Streaming through Restream needs at least one enabled channel
                        activity.all.add(activity.appState.restream().channels()
                                .map(Func1<List<RxRestreamApi.Channel?>, List<RxRestreamApi.Channel?>> { chs ->
                                    val activeChannels: MutableList<RxRestreamApi.Channel?> = mutableListOf()
                                    for (c in chs) {
                                        // Only enabled channels are kept; a null entry in the list
                                        // throws at c!!.
                                        if (c!!.enabled) {
                                            activeChannels.add(c)
                                        }
                                    }
                                    activeChannels
                                })
                                .map(Func1<List<RxRestreamApi.Channel?>, Int> { activeChannels ->
                                    activeChannels.size
                                })
                                .take(1)
                                .subscribe(Action1 { activeChannelsCount: Int? ->
                                    log.debug("Active channels: {}", activeChannelsCount)
                                    // Zero enabled channels, including an empty list, shows the
                                    // alert instead of starting. If the channel stream errors, the
                                    // Sentry error handler gets it and neither branch runs.
                                    if (activeChannelsCount!! > 0) {
                                        activity.startStreaming()
                                    } else {
                                        activity.showNoActiveChannelsAlert()
                                    }
                                }, SentryUtil.logSentryError("activeChannelsCount", log)))
                    } else {
                        // Without a Restream login there is no channel check.
                        activity.startStreaming()
                    }
                }
            } else {
                // Leaves a breadcrumb so a failed start can be traced to missing internet.
                SentryUtil.sentryBread("startLiveButton clicked. no internet")

                activity.forceMobileDataDialog()
            }
        }
    }

}
