// Stand-in of the Facebook SDK class com.facebook.AccessTokenSource, for a build without the real SDK.
package com.facebook;

public enum AccessTokenSource {
    /** Tokens the app builds itself (page tokens, RxLoginManager.pageToken). */
    FACEBOOK_APPLICATION_SERVICE,
    /** Tokens the stand-in log-in (LoginManager) obtains from the Graph stand-in. */
    WEB_VIEW
}
