package io.live4


/**
 * Request codes must stay distinct so activity results reach the right handler.
 */
const val FB_LOCATION_REQUEST_CODE = 12
private const val CHANGE_LIVE4_SETTINGS_URL =
  "https://m.facebook.com/settings/applications/details/?app_id=YOUR_FACEBOOK_APP_ID&_rdr"
private const val LIVE4_FAQ_URL = "https://streamapp.example/blog/faq"
const val CHOOSE_PERMISSION_REQUEST_CODE = 14
