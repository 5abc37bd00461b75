/*
 * Shows a Restream panel in a streaming activity. create inflates a dialog into the activity's
 * dialog container and a viewer counter into the preview's stream info container, shows the
 * profile username, and sets up a platform list that later calls reuse. Resuming refreshes the
 * profile and redraws one icon per enabled channel. Going live clears the title, starts the
 * comment feed and polls viewer totals. Subscriptions go into subs, mostly under string keys, and
 * destroy clears it; create must run first because it sets every lateinit field.
 */
package io.live4

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.common.base.Function
import com.google.common.cache.CacheBuilder
import com.google.common.cache.CacheLoader
import com.google.common.cache.LoadingCache
import com.vg.util.RxUtil
import com.vg.util.SentryUtil
import com.vg.util.SubscriptionMap
import io.live4.analytics.LIVE4Analytics
import io.live4.core.LiveStreamEvent
import io.live4.core.LiveStreamer
import io.live4.core.RestreamLiveStreamer
import io.live4.model.IComment
import io.live4.model.RestreamComment
import io.live4.model.toComment
import io.live4.restream.Restream
import io.live4.restream.RestreamProfile
import io.live4.restream.RxRestreamApi
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import okhttp3.OkHttpClient
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription

class RestreamStreamingUI : IStreamingUI {
    private val log: Logger = LoggerFactory.getLogger(RestreamStreamingUI::class.java)
    private val httpClient: OkHttpClient = OkHttpClient()
    private lateinit var appState: AppState
    private lateinit var analytics: LIVE4Analytics
    private lateinit var activity: AbstractStreamingActivity
    private lateinit var restream: Restream
    private lateinit var prefs: Live4Preferences
    /**
     * Holds subscriptions for this UI; create adds one unkeyed, and the other methods use replace
     * under a fixed key per task.
     */
    private val subs : SubscriptionMap = SubscriptionMap()

    override fun create(activity: AbstractStreamingActivity) {
        this.activity = activity

        appState = activity.appState
        analytics = LIVE4Analytics.getInstance(activity)
        restream = appState.restream()
        prefs = appState.prefs()

        val container = activity.dialogContainer

        val inflater = LayoutInflater.from(container.context)

        // Both views are inflated with attachToRoot false and added by hand below; the parent
        // passed for counters only supplies layout params.
        dialog = inflater.inflate(R.layout.streaming_dialog_restream, container, false)
        counters = inflater.inflate(R.layout.restream_views_counter, activity.thePreviewContainer.findViewById<FrameLayout>(R.id.previewStreamInfoContainer), false)

        container.addView(dialog)
        val previewContainer = activity.thePreviewContainer.findViewById<FrameLayout>(R.id.previewStreamInfoContainer)
        previewContainer.addView(counters)

        // take(1) means only the first profile emission sets the username, and the value is
        // assumed non-null.
        subs.add(restream.refreshProfile().take(1).observeOn(AndroidSchedulers.mainThread()).subscribe({
            refreshDialog(it!!)
        }, SentryUtil.logSentryError("refreshProfile", log)))

        // Until this runs, platformRx is empty; updateChannels and subscribeToComments both
        // subscribe to this observable.
        platformRx = restream.platforms().compose(RxUtil.cacheFirstSuccessful())

        val restreamSettings = dialog.findViewById<ImageView>(R.id.restreamSettings)
        restreamSettings.setOnClickListener {
            // The settings screen opens only from inside the forceMobileDataDialog callback.
            activity.forceMobileDataDialog {
                val intent = Intent(activity, RestreamSettingsActivity::class.java)
                this.activity.startActivity(intent)
            }
        }
    }

    override fun destroy() {
        subs.clear()
    }

    override fun goingToStartStream() {
    }

    override fun onResumeActivity() {
        // The profile result is ignored here; only errors are logged.
        subs.replace("refreshProfile", restream.refreshProfile().subscribe({}, SentryUtil.logSentryError("refreshProfile", log)))
        updateChannels()

    }

    override fun previewAppeared() {}

    override fun createStreamer(): Observable<LiveStreamer> {
        val signature: String = streamSignature()
        val restream: Restream = appState.restream()
        val cellularInternetAvailable =
                appState.cellular().cellularInternetAvailable()
        return Observable.just(RestreamLiveStreamer(signature, analytics,
                                                    restream,
                                                    cellularInternetAvailable))
    }

    private fun streamSignature(): String {

        // Only when both flags are true is the raw title used; otherwise a title "Hi" becomes
        // "Hi", a blank line, then the streamed_with_live4 string.
        if (prefs.isAnnualSubscriptionActive && prefs.isSignatureOff) {
            return dialog.findViewById<EditText>(R.id.streamTitle).text.toString()
        }
        return "${dialog.findViewById<EditText>(R.id.streamTitle).text}\n\n${activity.getString(R.string.streamed_with_live4)}"
    }

    /**
     * Maps an image URL to an Observable whose cache() makes the bitmap download once and replay
     * to each later subscriber; entries expire after 10 minutes without access, with at most 512
     * kept.
     */
    val avatars: LoadingCache<String, Observable<Drawable>> = CacheBuilder.newBuilder()
            .expireAfterAccess(10, TimeUnit.MINUTES)
            .maximumSize(512)
            .build<String, Observable<Drawable>>(CacheLoader.from(Function<String, Observable<Drawable>> { url ->
                PersistentBitmapCache.loadBitmap(url!!, httpClient).map<Drawable> { BitmapDrawable(it) }.cache()
            }))

    // message id -> last seen text, so unchanged messages are not shown again
    val commentsMap = HashMap<String, String>()

    override fun onLive() {
        log.debug("onLive")
        // The title is cleared only after createStreamer has read it into the signature.
        dialog.findViewById<EditText>(R.id.streamTitle).setText(null as CharSequence?)
        subscribeToComments()
        subscribeToViews()
    }

    private lateinit var counters: View
    private lateinit var dialog: View

    private fun refreshDialog(profile: RestreamProfile) {
        log.debug("refreshDialog {}", profile)
        with(dialog) {
            findViewById<TextView>(R.id.restreamUserName).text = profile.username
        }
    }

    override fun handleLiveEvent(event: LiveStreamEvent) {}

    override fun handleError(err: Throwable): Boolean {
        return false
    }

    private var platformRx: Observable<List<RxRestreamApi.Platform>> = Observable.empty<List<RxRestreamApi.Platform>>()

    private fun updateChannels() {
        // A fresh CompositeSubscription is registered under the key before subscribing, so this
        // refresh's icon loads are added to it.
        with(CompositeSubscription()) {
            subs.replace("updateChannels", this)

            // zipWith pairs platforms with channels; if no pair arrives within 10 seconds the
            // timeout error goes to the logger.
            val sub = platformRx.zipWith(restream.channels(), { a, b -> Pair(a, b) })
                    .timeout(10, TimeUnit.SECONDS, "restreamUI.updateChannels")
                    .observeOn(AndroidSchedulers.mainThread()).subscribe({
                        val (platforms, channels) = it
                        val platformsById = platforms.associate { it.id to it }
                        val enabledChannels = channels.filter { it.enabled }

                        // The row is rebuilt from scratch; each enabled channel gets an icon, even
                        // when its platform is unknown and the icon stays blank.
                        dialog.findViewById<LinearLayout>(R.id.channelIcons).removeAllViews()
                        dialog.findViewById<TextView>(R.id.noActiveChannelsLabel).visibility = if (enabledChannels.isEmpty()) View.VISIBLE else View.GONE
                        for (channel in enabledChannels) {
                            val channelIcon = ImageView(activity)
                            channelIcon.adjustViewBounds = true
                            channelIcon.maxWidth = 64
                            channelIcon.maxHeight = 64
                            dialog.findViewById<LinearLayout>(R.id.channelIcons).addView(channelIcon)
                            // No image is loaded when the channel's platform id is missing from
                            // platformsById.
                            platformsById[channel.streamingPlatformId]?.also {
                                val platformImage = it.image
                                val png = platformImage.png
                                add(avatars.getUnchecked(png)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe({ channelIcon.setImageDrawable(it) }, SentryUtil.logSentryError("loadBitmap $png", log)))
                            }
                        }
                    }, SentryUtil.logSentryError("updateChannels", log))
            add(sub)
        }
    }

    private fun subscribeToComments() {
        val liveComments: Observable<RestreamComment> = platformRx.concatMap { platforms ->
            log.debug("platforms $platforms")
            // A comment passes only when its text differs from the last text stored for its id, so
            // repeats drop but edits pass; commentsMap is never cleared.
            val commentStream = restream.liveComments().filter {
                commentsMap.get(it.messageId) != it.messageText
            }.doOnNext {
                commentsMap.set(it.messageId, it.messageText)
            }
            // Thirty seconds with no comment raises TimeoutException; retryWhen then resubscribes
            // once commentsRetryStrategy emits, and an error from it ends the stream.
            commentStream.timeout(30, TimeUnit.SECONDS, "no comments")
                    .retryWhen { ex -> ex.concatMap(this::commentsRetryStrategy) }
                    .map { comment ->
                        val rsComment = comment.toComment()
                        // The avatar is the icon of the platform matching the payload's
                        // platformId; with no match or no png the avatar is an empty Observable.
                        val avatarObs = platforms.firstOrNull { it.id == comment.payload?.platformId }?.image?.png.let {
                            if (it == null) Observable.empty() else avatars.getUnchecked(it)
                        }
                        rsComment.avatar = avatarObs
                        rsComment
                    }
        }

        // No earlier comments are passed in, only the live stream.
        val commentsSub = activity.comments.liveCommentsView(Observable.empty<List<IComment>>(), liveComments)
        subs.replace("liveCommentsSub", commentsSub)
        // The same subscription is also handed to the current live streamer, when one exists.
        appState.camCore().liveStreamer()?.addSubs(commentsSub)
    }

    @Suppress("UNCHECKED_CAST")
    fun commentsRetryStrategy(ex: Throwable): Observable<Any> {
        // Timeouts are the normal quiet-chat case, so only other errors are logged.
        if (ex !is TimeoutException) log.error("unknown comments error $ex", ex)
        return whenInternetAvailable(Observable.just(ex)) as Observable<Any>
    }

    /**
     * Waits one second, then for the first true from cellularInternetAvailable; if none comes
     * within 5 minutes the result errors.
     */
    private fun <T> whenInternetAvailable(receiver: Observable<T>): Observable<Boolean> {
        val internetAvailable: Observable<Boolean> = appState.cellular().cellularInternetAvailable()
        return receiver.delay(1, TimeUnit.SECONDS).concatMap {
            internetAvailable.filter { it }.take(1).timeout(5, TimeUnit.MINUTES)
        }
    }

    private fun subscribeToViews() {
        val updateViews = CompositeSubscription()
        subs.replace("updateViews", updateViews)
        // Sums viewers of channels that report a count; viewers 3, null and 5 give 8.
        val channelsViews = restream.stream()
                .map { it.channels.filter { it.viewers != null } }
                .map { it.sumBy { it.viewers!! } }

        // Polls at once and then every 3 seconds; switchMap drops a request still running when the
        // next tick comes, and retry(42) restarts the whole chain after an error up to 42 times.
        updateViews.add(
                Observable.interval(0, 3, TimeUnit.SECONDS)
                        .switchMap { channelsViews }
                        .retry(42)
                        .observeOn(AndroidSchedulers.mainThread()).subscribe({
                            log.debug("> channelsViews {} ", it)
                            with(activity.findViewById<FrameLayout>(R.id.previewContainer)) {
                                // The counter view is looked up on every tick, and a missing view
                                // is skipped.
                                val totalViews = findViewById<TextView>(R.id.totalViews)
                                totalViews?.text = it.toString()
                            }
                        }, SentryUtil.logSentryError("channelsViews", log))
        )
    }

    override fun streamConfigBundle(): Observable<Bundle> {
        // Any error yields an empty Bundle instead of failing the stream.
        return restream.channels().map { channels ->
            Bundle().apply {
                // Enabled platform ids are sorted and joined with spaces, so ids 5 and 1 give "1
                // 5".
                val platformsSorted = channels.filter { it.enabled }.map { it.streamingPlatformId }.sorted().joinToString(" ")
                putString("rs_platforms", platformsSorted)
                // The branding flag is added only when a stored profile exists.
                appState.prefs().restreamUserProfile?.also {
                    putBoolean("restream_branding_on", it.brandingOn)
                }
            }
        }.onErrorReturn { Bundle() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    override fun platformName(): String = "Restream"

    override fun needShowBuyPoster(): Boolean = false
}
