/*
 * Holds an OAuth-style token pair parsed from a JSON token response, with several expiry fields.
 * Only the NONE instance prints as "NONE", because the class keeps identity equality; any other
 * token, even an empty one, prints as JSON.
 */
package io.live4.restream

import io.live4.gson

/** Access token model. */
class RestreamAccessToken {

  var accessTokenExpiresIn: Long = 0
  var accessTokenExpiresEpoch: Long = 0
  var refreshTokenExpiresEpoch: Long = 0
  var refreshTokenExpiresIn: Long = 0

  /**
   * Snake_case and camelCase spellings are separate fields, so JSON fills whichever names it
   * carries; the API calls read only accessToken.
   */
  var access_token: String = ""
  var accessToken: String = ""
  var accessTokenExpiresAt: String = ""

  var expires_in: Long = 0

  var expires: Long = 0

  var refresh_token: String = ""
  var refreshToken: String = ""
  var refreshTokenExpiresAt: String = ""

  var scope: String = ""

  var scopeJson: Array<String> = emptyArray()

  var token_type: String = ""

  var tokenType: String = ""

  /**
   * Expiry is compared in seconds: expiry 1000 at now 1001 gives -1, so expired; at now 1000 the
   * difference is 0, so not yet expired.
   */
  fun isRefreshTokenExpired() = (refreshTokenExpiresEpoch - (System.currentTimeMillis() / 1000)) < 0L

  override fun toString() = if(this == NONE) "NONE" else gson.toJson(this)

  companion object {
    val NONE = RestreamAccessToken()
  }
}
