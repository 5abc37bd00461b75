package io.live4

import com.github.davidmoten.rx.RetryWhen

import io.live4.camera.BaseCamera
import io.live4.camera.ICamera

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import rx.Observable
import rx.subscriptions.CompositeSubscription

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

// The activity bodies name their helpers by these aliases; each points at its helper class.
internal val prefChangeFilter = MainLiveStreamActivityOnCreate1
internal val backPressFilter = MainLiveStreamActivityOnCreate3
internal val powerOffFilter = MainLiveStreamActivityOnCreate6
internal val surfaceCreatedFilter = MainLiveStreamActivityOnCreate10
internal val surfaceEventsLogger = MainLiveStreamActivityOnCreate11
internal val surfaceCreatedLogger = MainLiveStreamActivityOnCreate12
internal val streamStopFilter = StreamOffFilter
internal fun speedtestCombiner() = SpeedtestCombiner
internal fun speedtestAction(activity: MainLiveStreamActivity) = SpeedtestStatusAction(activity)
internal val statusCombiner = MainLiveStreamActivityListenToRecStreamStatusesStatusCombined1
internal val streamingMapper = MainLiveStreamActivityListenToRecStreamStatuses5
internal val observableMapper = MainLiveStreamActivityListenToRecStreamStatuses7
internal val errorLogger = MainLiveStreamActivityListenToCoreErrors2
internal fun startLiveClickListener(activity: MainLiveStreamActivity) = MainLiveStreamActivityOnCameraConnected2(activity)
internal val streamDurationFormatter = MainLiveStreamActivitySetupLiveCounters3
internal val stoppedByCameraClickListener = StreamStoppedDismissListener
internal fun prerequisitesMapper(camera: ICamera) = SharedStatusAfterPrerequisite(camera)
internal val prerequisitesLogger = SentryStatusAction
internal fun streamerCreatedAction(activity: MainLiveStreamActivity) = StartStreamingAction(activity)
internal val cantStartStreamClickListener = MainLiveStreamActivityShowCantStartStreamAlert11
internal val memoryAlertClickListener = MainLiveStreamActivityShowNoFreeSpaceAlert1CameraMemoryAlert1
internal val noActiveChannelsClickListener = MainLiveStreamActivityShowNoActiveChannelsAlert1NoActiveChannelsAlert1
internal fun streamInterruptedRunnable(activity: MainLiveStreamActivity, err: Throwable) = StreamInterruptedMessage(activity, err)
internal fun negativeStopListener(timeoutSub: CompositeSubscription) = TimeoutCancelClick(timeoutSub)
internal fun cancelStopListener(timeoutSub: CompositeSubscription, cancelAction: () -> Unit) = TimeoutCancelListener(timeoutSub, cancelAction)
internal fun onThresholdClearedListener(activity: MainLiveStreamActivity) = MainLiveStreamActivityShowRateUsDialogRatingDialog2(activity)
internal fun onFormSubmitListener(activity: MainLiveStreamActivity) = RatingFormListener(activity)
