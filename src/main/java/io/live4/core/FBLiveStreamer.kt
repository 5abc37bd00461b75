/*
 * Creates a Facebook live video to serve as the RTMP destination, then tracks it while it is live.
 * createRtmpDestination creates the video with retries, optionally attaches a place, and turns
 * Facebook failures into the app's own error types. It then stores the URL, id and stream key, and
 * starts viewer polling, reaction polling and a privacy check, all held in one
 * CompositeSubscription. stop clears those subscriptions and asks Facebook to end the video before
 * handing over to stopWhen. streamSuccessInfo waits for the privacy check event before building
 * the success message and analytics bundle.
 */
package io.live4.core

import android.os.Bundle
import com.facebook.AccessToken
import com.facebook.Profile
import com.github.davidmoten.rx.RetryWhen
import com.google.gson.Gson
import com.vg.util.SentryUtil
import com.vg.util.Utils
import io.live4.timeout
import io.live4.analytics.LIVE4Analytics
import io.live4.core.errors.CanNotStartStream
import io.live4.core.errors.FBMissingAppAuth
import io.live4.core.errors.FBMissingPublishPermission
import io.live4.core.errors.NoInternet
import io.live4.facebook.Privacy
import io.live4.facebook.RxLiveVideo
import io.live4.facebook.RxLoginManager
import io.live4.facebook.RxPlaces
import io.live4.facebook.fromFBValue
import org.slf4j.LoggerFactory
import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject
import rx.subscriptions.CompositeSubscription
import java.util.concurrent.TimeUnit

/**
 * The video is created under userOrPageOrGroupId, and pageOrGroupName is only written to analytics
 * when privacy is Page or Group.
 */
class FBLiveStreamer(
        private val live4Desc: String,
        private val privacy: Privacy,
        internal val place: RxPlaces.Place?,
        private val accessToken: AccessToken,
        private val userOrPageOrGroupId: String,
        private val pageOrGroupName: String?,
        internetAvailable: Observable<Boolean>,
        private val analytics: LIVE4Analytics
) : RtmpLiveStreamer(live4Desc, analytics, internetAvailable) {
    companion object {
        internal val log = LoggerFactory.getLogger(FBLiveStreamer :: class.java)!!
    }

    /**
     * Null until createRtmpDestination succeeds; stop passes it to getLiveVideo.
     */
    var liveId: String? = null
        private set

    /**
     * Highest live_views value seen by monitorViewers, reported in the stop analytics bundle.
     */
    private var maxViewers = 0

    /**
     * Privacy that Facebook reports for the post, filled in by checkPrivacyMismatch; it stays null
     * until that check returns or when fromFBValue gives null.
     */
    var postPrivacy: Privacy? = null
        private set

    /**
     * The privacy the user chose, copied in only once the permalink lookup in checkPrivacyMismatch
     * returns.
     */
    var userPrivacy: Privacy? = null
        private set

    /**
     * Both subjects start at 0, so a new subscriber gets a value at once and then the latest
     * polled count.
     */
    private val views = BehaviorSubject.create(0)
    private val totalReactions = BehaviorSubject.create(0)
    /**
     * Holds the viewer, reaction and privacy subscriptions so that stop can cancel them together
     * with clear().
     */
    private val all = CompositeSubscription()


    override fun createRtmpDestination(): Observable<FBLiveStreamer> {
        val liveParams = RxLiveVideo.LiveParamsBuilder.liveParams().description(live4Desc);
        if (privacy != Privacy.Group && privacy != Privacy.Page) {
            //  privacy can be set for public posts only (i.e. without group and page id)
            liveParams.privacy(privacy)
        }
        // Up to 3 retries one second apart, except for missing publish permission or missing app
        // auth, which a retry would not change; each failure is logged.
        return RxLiveVideo.createLiveVideo(accessToken, liveParams.build(), userOrPageOrGroupId)
                .subscribeOn(Schedulers.io())
                .retryWhen(
                        RetryWhen
                                .maxRetries(3)
                                .delay(1, TimeUnit.SECONDS)
                                .retryIf { !RxLoginManager.fbMissingPublishPermissions(it) &&
                                        !RxLoginManager.fbMissingAppAuth(it)}
                                .action{ log.error("createLiveVideo", it) }
                                .build()
                )
                .doOnNext { log.debug("live video created. id: {}, url: {}", it.id, it.stream_url) }
                .doOnNext { SentryUtil.sentryBread("live video created") }
                .concatMap { vid -> when(place) {
                    // With no place the created video passes straight through; otherwise the place
                    // is set with its own retries, and map { vid } re-emits the original video so
                    // its stream URLs reach the steps below.
                    null -> Observable.just(vid)
                    else -> RxLiveVideo.liveVideoUpdate(AccessToken.getCurrentAccessToken(), vid.id, RxLiveVideo.LiveParamsBuilder.liveParams().place(place.id).build())
                            .subscribeOn(Schedulers.io())
                            .retryWhen(RetryWhen.maxRetries(3).delay(1, TimeUnit.SECONDS).build())
                            .doOnNext { log.debug("live video updated. id: {}, place: {}, {}", vid.id, place.id, place.name) }
                            .map { vid }
                }}
                .timeout(30, TimeUnit.SECONDS, "createLiveVideo")
                .onErrorResumeNext ({ t ->
                    log.warn("liveVideoUrl error" + t)
                    // The 30 second timeout covers creation, retries and the place update. The
                    // checks below run in order, so a page permission error is reported before a
                    // group, app auth or offline match, and anything unmatched becomes
                    // CanNotStartStream.
                    SentryUtil.sentryEvent("can not create fb live video", t)
                    val stopBundle = Bundle()
                    when {
                        RxLoginManager.fbMissingPublishPermissionForPage(t) -> {
                            stopBundle.putString("facebook_error", t.message)
                            analytics.logEvent("cant_start_stream", stopBundle)
                            Observable.error(FBMissingPublishPermission(FBMissingPublishPermission.FBMissingPermissionType.PAGE))
                        }
                        RxLoginManager.fbMissingPublishPermissionForGroup(t) -> {
                            stopBundle.putString("facebook_error", t.message)
                            analytics.logEvent("cant_start_stream", stopBundle)
                            Observable.error(FBMissingPublishPermission(FBMissingPublishPermission.FBMissingPermissionType.GROUP))
                        }
                        RxLoginManager.fbMissingAppAuth(t) -> {
                            stopBundle.putString("facebook_error", t.message)
                            analytics.logEvent("cant_start_stream", stopBundle)
                            Observable.error(FBMissingAppAuth())
                        }
                        // Offline failures are logged as "stream_stop" rather than
                        // "cant_start_stream" and are wrapped in NoInternet with the cause kept.
                        RxLoginManager.fbOffline(t) -> {
                            stopBundle.putString("type", "no_internet_error")
                            analytics.logEvent("stream_stop", stopBundle)
                            Observable.error(NoInternet(t))
                        }
                        else -> {
                            stopBundle.putString("type", t.message)
                            analytics.logEvent("stream_terminated", stopBundle)
                            Observable.error(CanNotStartStream())
                        }
                    }

                })
                .doOnNext {
                    // The secure URL is preferred when Facebook returns one; the stream key is
                    // taken from whichever URL is kept, and monitorViewers and monitorReactions
                    // below read liveUrl again.
                    liveUrl = it.secure_stream_url ?: it.stream_url
                    liveId = it.id
                    streamKey = streamKey(liveUrl!!)!!
                }
                .doOnNext { monitorReactions() }
                .doOnNext { monitorViewers() }
                .doOnNext { vid -> checkPrivacyMismatch(privacy, accessToken, vid) }
                .map { this@FBLiveStreamer }
    }

    /**
     * Example permalink "/123/videos/456/": splitting on "/" and dropping the trailing empty part
     * gives ["", "123", "videos", "456"], so index 3 yields "456". FBPrivacyChecked is always
     * emitted, and FBPrivacyMismatch is emitted only when the actual privacy's enum ordinal is
     * below the chosen one, so the check relies on the declaration order of Privacy.
     */
    private fun checkPrivacyMismatch(privacy: Privacy?, accessToken: AccessToken, vid: RxLiveVideo.LiveVideo) {
        all.add(RxLiveVideo.getPermalinkUrl(accessToken, vid.id)
                .concatMap { videoData ->
                    val liveVideoId = videoData.permalink_url.split("/".toRegex()).dropLastWhile { it.isEmpty() }[3]
                    userPrivacy = privacy
                    RxLiveVideo.getPrivacy(accessToken, liveVideoId)
                            .doOnNext {
                                postPrivacy = fromFBValue(it.privacy.value)
                                log.debug("> Actual stream privacy: {}, Chosen: {}", postPrivacy, privacy)
                                events.onNext(LiveStreamEvent(LiveStreamEvent.Type.FBPrivacyChecked, userPrivacy = userPrivacy, postPrivacy = postPrivacy))
                                if (postPrivacy != null && postPrivacy!!.ordinal < privacy!!.ordinal) {
                                    log.debug("> Stream privacy is lower than user expected. Set to: {}, Actual: {}", privacy, postPrivacy)
                                    events.onNext(LiveStreamEvent(LiveStreamEvent.Type.FBPrivacyMismatch, userPrivacy = userPrivacy, postPrivacy = postPrivacy))
                                }
                            }
                }
                .subscribe(SentryUtil.logErrorObserver("> Privacy comparison", log)))
    }

    /**
     * Each fetch is repeated 5 seconds after the previous one completes, and a failed fetch is
     * resubscribed through whenInternetAvailable; every count updates maxViewers before being
     * pushed to views.
     */
    private fun monitorViewers() {

        all.add(RxLiveVideo.getLiveViews(AccessToken.getCurrentAccessToken(), streamId(streamKey(liveUrl!!)!!))
                .retryWhen { it.whenInternetAvailable() }
                .repeatWhen { it.delay(5, TimeUnit.SECONDS) }
                .map { it.live_views }
                .doOnNext { maxViewers = Math.max(maxViewers, it) }
                .subscribe({ views.onNext(it) }, SentryUtil.logSentryError("getLiveViews", log)))
    }

    /**
     * Same polling pattern as monitorViewers, publishing the summary's total_count to
     * totalReactions.
     */
    private fun monitorReactions() {

        all.add(RxLiveVideo.getReactionsCount(AccessToken.getCurrentAccessToken(), streamId(streamKey(liveUrl!!)!!))
                .retryWhen { it.whenInternetAvailable() }
                .repeatWhen { it.delay(5, TimeUnit.SECONDS) }
                .map { it.reactions.summary }
                .subscribe({ totalReactions.onNext(it.total_count) }, SentryUtil.logSentryError("getReactionsCount", log)))
    }

    override fun stop() {
        views.onCompleted()
        all.clear()
        // Ends the video only if Facebook still reports it as LIVE. The 4.2 second timeout, a
        // non-live status (through defaultIfEmpty) and any error all still emit true, so stopWhen
        // always gets a value.
        val timeToCloseRtmp = RxLiveVideo.getLiveVideo(AccessToken.getCurrentAccessToken(), liveId, null)
                .filter { "LIVE".equals(it.status, ignoreCase = true) }
                .map { it.stream_url }
                .concatMap { streamUrl ->
                    RxLiveVideo.endVideo(accessToken, streamId(streamKey(streamUrl)!!))
                }.timeout(4200, TimeUnit.MILLISECONDS, "timeToCloseRtmp")
                .doOnNext {
                    log.debug("{} stream ended", it.id)
                    SentryUtil.sentryBread("stream ${it.id} ended")
                }
                .map { true }
                .defaultIfEmpty(true)
                .onErrorReturn { log.error("Cannot end FB stream " + it)
                    SentryUtil.sentryEvent("Cannot end FB stream", it)
                    true }
        stopWhen(timeToCloseRtmp)
    }

    /**
     * The base class fills the bundle first, then the peak viewer count is added.
     */
    override fun firebaseDataOnStreamStop(stopSBundle: Bundle) {
        super.firebaseDataOnStreamStop(stopSBundle)
        stopSBundle.putInt("max_live_viewers", maxViewers)
    }

    fun views(): Observable<Int> { return views.asObservable() }
    fun reactions(): Observable<Int> { return totalReactions.asObservable() }

    private fun streamKey(uri: String): String? {
        val streamUrl = Utils.parseURI(uri)
        val rtmpServerUrl = streamUrl.resolve("/")
        val s = streamUrl.toString().substring(rtmpServerUrl.toString().length)
        val indexOf = s.indexOf('/')
        return if (indexOf > 0) s.substring(indexOf + 1) else null
    }

    /**
     * Drops the query part, so "KEY?x=1" becomes "KEY"; a key without '?' is returned whole.
     */
    private fun streamId(streamKey: String): String {
        val list = streamKey.split("\\?".toRegex()).dropLastWhile { it.isEmpty() }
        return list[0]
    }

    /**
     * zipWith pairs the permalink with the first FBPrivacyChecked event, so nothing is emitted
     * until checkPrivacyMismatch has published that event.
     */
    override fun streamSuccessInfo(): Observable<StreamSuccessInfo> {
        val privacyCheck = events
                .filter { it.type == LiveStreamEvent.Type.FBPrivacyChecked }
                .take(1)

        val permalinkUrl = RxLiveVideo.getPermalinkUrl(AccessToken.getCurrentAccessToken(), liveId)
                .map { "https://facebook.com" + it.permalink_url }

        return permalinkUrl.zipWith(privacyCheck, { url, priv ->
            val pu = priv.userPrivacy?.name ?: "Unknown"
            val pp = priv.postPrivacy?.fbValue ?: "Unknown"
            val text = slackMessage(url, pu, pp)
            StreamSuccessInfo(text, analyticsBundle(url))
        })
    }

    /**
     * Page and group targets add their id and name under different keys; other privacy levels add
     * only the URL and level.
     */
    private fun analyticsBundle(videoUrl: String): Bundle {
        val bundle = Bundle()
        bundle.putString("video_url", videoUrl);
        bundle.putString("privacy_level", privacy.fbValue);
        when(privacy) {
            Privacy.Page -> {
                bundle.putString("page_id", userOrPageOrGroupId);
                bundle.putString("page_name", pageOrGroupName);
            }
            Privacy.Group -> {
                bundle.putString("group_id", userOrPageOrGroupId);
                bundle.putString("group_name", pageOrGroupName);
            }
            else -> {}
        }
        return bundle
    }

    /**
     * postPrivacy arrives as a Facebook value and is turned back into a Privacy name; when
     * fromFBValue gives null, string concatenation writes "null". A current Profile is required,
     * since its name is appended to the text.
     */
    private fun slackMessage(videoUrl: String, userPrivacy: String, postPrivacy: String): String {
        val gson = Gson()
        val pp: String? = fromFBValue(postPrivacy)?.toString()
        val profile = Profile.getCurrentProfile()!!
        val payload = mapOf<Any, Any>(
                "channel" to "#live4-videos",
                "text" to "Android $userPrivacy (" + pp + ") " + videoUrl + " by " + profile.name)
        return gson.toJson(payload)
    }
}
