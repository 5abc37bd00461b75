package io.live4

import com.github.davidmoten.rx.RetryWhen

import io.live4.camera.BaseCamera
import io.live4.camera.ICamera

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import rx.Observable

internal val log: Logger = LoggerFactory.getLogger(MainLiveStreamActivity::class.java)

/**
 * Emits once, when power reports false or the camera disconnects, then completes; errors become
 * true.
 */
fun ICamera.onCameraGone(): Observable<Boolean> {
  val powerOFF = this.powerStatus()
    .filter { !it }
  // Requires a BaseCamera; any other ICamera throws ClassCastException here, outside
  // onErrorReturn.
  return Observable.merge(
    powerOFF,
    (this as BaseCamera).onDisconnected())
    .doOnError {
      log.error("onCameraGone $it", it)
    }
    .onErrorReturn { true }
    .take(1)
}

/**
 * Retries after one second, only on TimeoutException; other errors pass through.
 */
fun retryIfTimeoutOnly(): RetryWhen.Builder = RetryWhen.delay(1, TimeUnit.SECONDS).retryWhenInstanceOf(
  TimeoutException::class.java)
/**
 * Also retries socket timeouts and unknown-host errors.
 */
fun retryConnectionIssues(): RetryWhen.Builder = RetryWhen.delay(1, TimeUnit.SECONDS).retryWhenInstanceOf(
  TimeoutException::class.java, SocketTimeoutException::class.java, UnknownHostException::class.java)

const val AllowComments = "Comments will appear here. <a>Allow comments and reactions</a>"
