package io.live4

import com.vg.live.video.AVFrame
import com.vg.live.worker.Allocator

import io.live4.camera.FpsRes
import io.live4.camera.ICamera
import io.live4.camera.ICameraStatus
import io.live4.camera.gopro.GoproCamera
import io.live4.camera.gopro.GoproMode
import io.live4.camera.gopro.GoproStatus

import rx.Observable

/**
 * Non-GoPro statuses always report false.
 */
fun ICameraStatus.isProtuneEnabled(): Boolean = (this as? GoproStatus)?.isProtuneEnabled ?: false
/**
 * Only GoPro Video counts here. Broadcast returns false.
 */
fun ICameraStatus.isVideoMode(): Boolean = (this as? GoproStatus)?.goproMode == GoproMode.Video

internal const val CAM_SUB_PREVIEW = "preview"
internal const val CAM_SUB_SURFACE_PREVIEW = "surfacePreview"
internal const val CAM_SUB_720P = "720pComment"

/**
 * Joins resolution and fps with a dash.
 */
internal fun FpsRes.niceString() = "${res.niceString()}-${fps.niceString()}"

private const val MAX_FILES_ON_SD = 200

// The activity body names its helpers by these aliases; each points at its helper class.
internal val onStopRecordingDone = LiveStreamActivityOnStopRequestedByUser2
internal val loggedInFilter = LiveStreamActivityOnCameraConnectedLoggedInSub2
internal val fpsResSelector = LiveStreamActivityUnsupportedResolutionNotificationFpsres1
internal fun fpsResAction(activity: LiveStreamActivity, camera: GoproCamera) = LiveStreamActivityUnsupportedResolutionNotificationFpsres2(activity, camera)
internal val videoModeSelector = VideoModeKeySelector
internal fun videoModeAction(activity: LiveStreamActivity, camera: GoproCamera) = VideoModeNotificationAction<Any>(activity, camera)
internal val protuneSelector = ProtuneModeKeySelector
internal fun protuneAction(activity: LiveStreamActivity, camera: GoproCamera) = ProtuneNotificationAction<Any>(activity, camera)
internal val surfaceDestroyedFilter = LiveStreamActivityPreviewFromFramesSurfaceDestroyed1
internal fun previewFromFramesSubscriber(activity: LiveStreamActivity, camera: GoproCamera, sharedPreviewFrames: Observable<AVFrame>, surfaceDestroyed: Observable<*>, allocator: Allocator) =
    LiveStreamActivityPreviewFromFramesSubscribe1(activity, camera, sharedPreviewFrames, surfaceDestroyed, allocator)
internal val enable720pFilter = Enable720Filter
internal fun enable720pSubscriber(activity: LiveStreamActivity, camera: GoproCamera) = Enable720CommentAction(activity, camera)
internal fun newStatusRx(resolution: Observable<ICameraStatus>) = LiveStreamActivitySettlePrerequisitesNewStatusRx1(resolution)
internal fun ensureBroadcastResolutionEmitter(activity: LiveStreamActivity, initialStatus: ICameraStatus, nearestFpsRes: FpsRes, camera: ICamera) =
    EnsureSupportedBroadcastResolutionAction(activity, initialStatus, nearestFpsRes, camera)
internal fun ensureResolutionEmitter(activity: LiveStreamActivity, nearestFpsRes: FpsRes, initialStatus: ICameraStatus, camera: ICamera) =
    EnsureSupportedResolutionAction(activity, nearestFpsRes, initialStatus, camera)
internal fun ensureVideoModeEmitter(activity: LiveStreamActivity, initialStatus: GoproStatus, camera: GoproCamera) = EnsureVideoModeAction(activity, initialStatus, camera)
internal fun ensureProtuneDisabledEmitter(activity: LiveStreamActivity, initialStatus: ICameraStatus, camera: ICamera?) = EnsureProtuneDisabledAction(activity, initialStatus, camera)
internal fun resolutionChangeRunnable(activity: LiveStreamActivity, bestOption: FpsRes, onOk: () -> Unit, onCancel: () -> Unit) =
    LiveStreamActivityResolutionChangeConfirmation1(activity, bestOption, onOk, onCancel)
internal fun modeChangeRunnable(activity: LiveStreamActivity, onOk: () -> Unit, onCancel: () -> Unit) = LiveStreamActivityModeChangeConfirmation1(activity, onOk, onCancel)
internal fun disableProtuneRunnable(activity: LiveStreamActivity, onOk: () -> Unit, onCancel: () -> Unit) = ProtuneConfirmationDialog(activity, onOk, onCancel)
