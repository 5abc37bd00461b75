/*
 * Handles each refreshed Facebook access token, null included, by logging it at debug level and
 * adding a Sentry breadcrumb.
 */
package io.live4

import com.facebook.AccessToken
import com.vg.util.SentryUtil

import rx.functions.Action1

/**
 * Logs token refreshes.
 */
object AccessTokenRefreshLogger : Action1<AccessToken?> {
    override fun call(token: AccessToken?) {
        log.debug("AccessToken (refreshed): {}", token)
        SentryUtil.sentryBread("access token refreshed")
    }
}
