/*
 * Keeps a Restream login session: the access token and the cached user profile live in
 * BehaviorSubjects mirrored into app prefs, and token and profile changes go through tokenChanged
 * and profileChanged so the two stay in step. Token-bearing API calls run through withToken, which
 * refreshes a token close to expiry and turns a 401 reply into a local logout. Most calls are
 * wrapped in defaultRetry. A login callback stores the token, then fetches the profile to send an
 * analytics event and set the Sentry user.
 */
package io.live4.restream

import com.vg.util.SentryUtil
import io.live4.AppState
import io.live4.humanReadableTime
import io.live4.logEach
import io.sentry.Sentry
import rx.Completable
import rx.Observable
import rx.Single
import rx.subjects.BehaviorSubject
import kotlin.math.min
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import com.github.davidmoten.rx.RetryWhen
import io.sentry.event.User
import io.sentry.event.UserBuilder
import java.util.concurrent.TimeUnit
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class Restream(private val appState: AppState) {
    val accessTokenRx = BehaviorSubject.create(appState.prefs().restreamAccessToken)

    private val _profileRx = BehaviorSubject.create<RestreamProfile>(appState.prefs().restreamUserProfile)
    val profileChanges: Observable<RestreamProfile> = _profileRx.asObservable()

    var api = RxRestreamApi()

    /**
     * Reads the current token once. A NONE token or an expired refresh token yields NONE without a
     * network call, and tokenChanged stores that result, so an expired refresh token ends the
     * session and clears the profile.
     */
    fun refreshAccessToken(): Single<RestreamAccessToken> =
        accessTokenRx.take(1).toSingle().flatMap {
            if (it == RestreamAccessToken.NONE || it.isRefreshTokenExpired()) {
                Single.just(RestreamAccessToken.NONE)
            } else {
                api.refreshToken(it.refreshToken)
            }
        }.defaultRetry("refreshToken").doOnSuccess { tokenChanged(it) }

    fun cachedProfile() = _profileRx.value

    /**
     * The profile and branding requests run in parallel through zip. A branding failure falls back
     * to default settings, so only a profile error fails the call. A null
     * brandingChannelDescription becomes true.
     */
    fun refreshProfile(): Observable<RestreamProfile> = withToken { freshToken ->
        Observable.zip(
            api.profile(freshToken),
            api.brandingSettings(freshToken).onErrorReturn {
                log.error("brandingSettings $it")
                RxRestreamApi.BrandingSettings()
            },
        ) { userProfile, branding ->
            RestreamProfile(
                id = userProfile.id,
                username = userProfile.username,
                email = userProfile.email,
                branding.brandingChannelDescription ?: true,
            )
        }
    }.defaultRetry("refreshProfile").doOnNext { profileChanged(it) }.logEach("refreshProfile", log)

    /**
     * Prefs are written before the subject emits, so subscribers see a stored value. The active
     * account is reset on every call, even when the same token is passed. The profile is cleared
     * only on logout and only when one is cached.
     */
    fun tokenChanged(token: RestreamAccessToken) {
        appState.prefs().restreamAccessToken = token
        accessTokenRx.onNext(token)
        appState.accounts().resetActiveAccount()
        if (token == RestreamAccessToken.NONE && _profileRx.value != null) {
            profileChanged(null)
        }
    }

    private fun profileChanged(profile: RestreamProfile?) {
        appState.prefs().restreamUserProfile = profile
        _profileRx.onNext(profile)
    }

    /**
     * Both checks use the same test, so isTokenExpired is always the exact opposite of isLoggedIn.
     */
    fun isLoggedIn() = accessTokenRx.value != RestreamAccessToken.NONE && !accessTokenRx.value.isRefreshTokenExpired()
    fun isTokenExpired() = accessTokenRx.value == RestreamAccessToken.NONE || accessTokenRx.value.isRefreshTokenExpired()

    fun oauthLoginCallback(accessToken: RestreamAccessToken) {
        log.info("oauthLoginCallback")
        tokenChanged(accessToken)
        val sub = refreshProfile().subscribe({
            appState.analytics.restreamLoginEvent(it)
            Sentry.getContext().user = restreamToSentry(it)
        }, SentryUtil.logSentryError("oauthLoginCallback refreshProfile", log))
        // The subscription is stored under a fixed key, so a later login callback replaces this
        // entry.
        appState.globalSubs.replace("restreamLoginEvent", sub)
    }

    private fun ensureFreshToken(): Single<RestreamAccessToken> =
        accessTokenRx.take(1).toSingle().flatMap {
            if (it == RestreamAccessToken.NONE) {
                Single.just(it)
            } else {
                val expiresIn = it.accessTokenExpiresEpoch.seconds.inWholeMilliseconds - System.currentTimeMillis()
                val refreshExpiresIn =
                    it.refreshTokenExpiresEpoch.seconds.inWholeMilliseconds - System.currentTimeMillis()
                log.debug(
                    "AccessToken expires in ${expiresIn.humanReadableTime()} '${it.accessTokenExpiresAt}' " +
                        "refresh token expires in " +
                        "${refreshExpiresIn.humanReadableTime()} '${it.refreshTokenExpiresAt}'"
                )
                // Example: the access token expires in 3 minutes and the refresh token in 30 days,
                // so the smaller value is 3 minutes, which is under 5, and the token is refreshed.
                // A refresh token with 4 minutes left also triggers a refresh through the API.
                if (min(expiresIn, refreshExpiresIn) < 5.minutes.inWholeMilliseconds) {
                    log.debug("RestreamAPI: AccessToken is about to expire, refreshing")
                    refreshAccessToken()
                } else {
                    Single.just(it)
                }
            }
        }

    /**
     * Errors from ensureFreshToken and from f both reach this handler. On a 401, the token is
     * cleared and the stream completes empty instead of failing, so an outer defaultRetry does not
     * retry it. Other errors pass through.
     */
    private fun <T> withToken(f: (accessToken: RestreamAccessToken) -> Observable<out T>): Observable<T> =
        ensureFreshToken().flatMapObservable { token ->
            f(token)
        }.onErrorResumeNext { e: Throwable ->
            if (e is RxRestreamApi.RestreamHttpError && e.body.error?.statusCode == 401) {
                log.error("ReStream API: Bad AccessToken (Code 401): ${e.body.error?.message}")
                tokenChanged(RestreamAccessToken.NONE)
                Observable.empty()
            } else {
                Observable.error(e)
            }
        }

    fun streamKey() = withToken { api.streamKey(it) }.defaultRetry("streamKey")

    fun platforms() = api.platforms().defaultRetry("platforms")

    fun channels() = withToken { api.channels(it) }.defaultRetry("channels")
    fun stream() = withToken { api.stream(it) }.defaultRetry("stream")

    /**
     * count waits until every update has finished, then emits one true. An empty list still emits
     * true, and any failed update fails the whole call.
     */
    fun updateChannelsMeta(channelIds: List<Int>, title: String): Observable<Boolean> = withToken { token ->
        Observable.from(channelIds)
            .flatMap { id -> api.updateChannelMeta(token, id, title) }
            .count()
            .map { true }
    }.defaultRetry("updateChannelsMeta")

    /**
     * The refresh token is revoked, then the local token is cleared. A 400 invalid_grant reply is
     * treated as done and also clears the token. Other errors, once retries run out, propagate and
     * the token is kept.
     */
    fun logout() = ensureFreshToken()
        .flatMap { api.revokeToken(it.refreshToken) }
        .defaultRetry("revokeToken")
        .doOnSuccess {
            tokenChanged(RestreamAccessToken.NONE)
        }.toCompletable()
        .onErrorResumeNext {
            log.error("logout $it")
            if (it is RxRestreamApi.RestreamHttpError && it.body.error?.status == 400 && it.body.error?.name == "invalid_grant") {
                tokenChanged(RestreamAccessToken.NONE)
                Completable.complete()
            } else {
                Completable.error(it)
            }
        }

    fun liveComments() = withToken { accessToken -> api.liveComments(accessToken) }
}

/**
 * The timeout applies to each attempt, and each retry resubscribes the whole upstream, so
 * withToken reads the token again. There are at most 4 attempts, with a worst case of about 4×4.2
 * s plus 3×1 s, or 19.8 s.
 */
internal fun <T> Observable<T>.defaultRetry(where: String): Observable<T> = this
    .timeout(4200L, TimeUnit.MILLISECONDS)
    .retryWhen(RetryWhen
        .delay(1L, TimeUnit.SECONDS)
        .maxRetries(3)
        .action({
                  log.error("$where. retrying. {}", it.throwable().toString())
                  SentryUtil.sentryEvent("$where. retrying.", it.throwable())
                })
        .build())

/**
 * Same policy as the Observable version, applied to a Single.
 */
internal fun <T> Single<T>.defaultRetry(where: String): Single<T> = this
    .timeout(4200L, TimeUnit.MILLISECONDS)
    .retryWhen(RetryWhen
        .delay(1L, TimeUnit.SECONDS)
        .maxRetries(3)
        .action({
                  log.error("$where. retrying. {}", it.throwable().toString())
                  SentryUtil.sentryEvent("$where. retrying.", it.throwable())
                })
        .build())

/**
 * The numeric profile id is converted to a string for the Sentry user id.
 */
fun restreamToSentry(profile: RestreamProfile): User = UserBuilder().setId(profile.id.toString()).setUsername(profile.username).setEmail(profile.email).build()

internal val log: Logger = LoggerFactory.getLogger(Restream::class.java)
