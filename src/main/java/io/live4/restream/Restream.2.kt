package io.live4.restream

import com.github.davidmoten.rx.RetryWhen
import com.vg.util.SentryUtil

import io.sentry.event.User
import io.sentry.event.UserBuilder

import java.util.concurrent.TimeUnit

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import rx.Observable
import rx.Single

/**
 * Each attempt times out after 4.2 s, then up to 3 retries one second apart (four attempts at
 * most), each logged and sent to Sentry.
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
 * Same timeout and retry policy as the Observable variant.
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
 * The Sentry user id is the numeric profile id as text.
 */
fun restreamToSentry(profile: RestreamProfile): User = UserBuilder().setId(profile.id.toString()).setUsername(profile.username).setEmail(profile.email).build()

internal val log: Logger = LoggerFactory.getLogger(Restream::class.java)
