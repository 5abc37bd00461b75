package io.live4

import io.live4.camera.FpsRes
import io.live4.camera.ICameraStatus
import io.live4.camera.gopro.GoproMode
import io.live4.camera.gopro.GoproStatus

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
