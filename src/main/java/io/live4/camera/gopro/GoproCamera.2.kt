package io.live4.camera.gopro

import io.live4.camera.ICamera

/**
 * Any receiver that is not a GoproCamera yields false.
 */
internal fun ICamera.can720p() = this is GoproCamera && model.can720p()

internal fun ICamera.willBroadcastOnly(wantBroadcastOnly: Boolean, want720p: Boolean): Boolean =
    this is GoproCamera && model.willBroadcastOnly(wantBroadcastOnly, want720p)

internal fun ICamera.canBroadcastOnly() = this is GoproCamera && model.canBroadcastOnly()
