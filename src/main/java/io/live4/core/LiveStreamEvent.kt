/*
 * Describes one live-stream event by its type. The URL and both privacy values default to null, so
 * an event sets only the fields it uses.
 */
package io.live4.core

import io.live4.facebook.Privacy

data class LiveStreamEvent(
    val type: Type,
    val url: String? = null,
    val userPrivacy: Privacy? = null,
    val postPrivacy: Privacy? = null
) {
  enum class Type {
    GotRtmpUrl,
    FBPrivacyChecked,
    FBPrivacyMismatch,
    FirstFrameReady,
    StoppedByCamera,
    StopRequestedByUser,
    Stop
  }
}
