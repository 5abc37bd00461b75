/*
 * Wraps the Facebook SDK's callback-based login and permission requests in RxJava streams, and
 * sorts Facebook errors into cases. A permission request subscribes to a Single that registers a
 * callback on this instance's CallbackManager and starts the SDK login. It maps the outcome to
 * GRANTED, CANCELED or DECLINED and logs an analytics event for each permission. The hosting
 * activity must forward its onActivityResult calls here, or the callback never fires. Companion
 * helpers build a page token from the current token, test error codes and messages, and expose one
 * shared token-refresh stream.
 */
package io.live4.facebook

import android.app.Activity
import android.content.Intent

import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookGraphResponseException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.github.davidmoten.rx.RetryWhen
import com.google.gson.Gson
import com.vg.util.SentryUtil

import io.live4.FirebaseEvents
import io.live4.analytics.LIVE4Analytics

import java.util.concurrent.TimeUnit

import org.slf4j.LoggerFactory

import rx.Observable
import rx.Single
import rx.SingleSubscriber
import rx.subscriptions.Subscriptions

class RxLoginManager(private val activity: Activity) {

  private val analytics = LIVE4Analytics.getInstance(FacebookSdk.getApplicationContext())
  /**
   * The manager that loginResult registers with and that onActivityResult feeds, so one instance
   * links the login screen's result to the waiting subscriber.
   */
  private val callbackManager = CallbackManager.Factory.create()


  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Call from the activity's own onActivityResult; this is the only path by which a login
    // outcome reaches the callback that loginResult registered.
    callbackManager.onActivityResult(requestCode, resultCode, data)
  }

  // Emits the next login result; a cancelled login is emitted as _CANCELED instead of an error
  fun loginResult(): Single<LoginResult> {
    // The callback is registered only when a subscriber arrives, and the subscription added below
    // unregisters it on unsubscribe, so each request adds its own callback on the same manager.
    return Single.create<LoginResult> { subscriber: SingleSubscriber<in LoginResult> ->
      LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
        override fun onSuccess(loginResult: LoginResult) = subscriber.onSuccess(loginResult)

        override fun onCancel() = subscriber.onSuccess(_CANCELED)

        override fun onError(err: FacebookException) = subscriber.onError(err)
      })
      subscriber.add(Subscriptions.create { LoginManager.getInstance().unregisterCallback(callbackManager) })
    }
  }

  enum class PermissionType {
    READ,
    PUBLISH
  }

  enum class PermissionGrant {
    GRANTED,
    CANCELED,
    DECLINED
  }

  fun requestPublishPermissions(): Observable<PermissionGrant> {
    return requestPermission("publish_video", PermissionType.PUBLISH)
  }

  fun requestUserVideosPermission(): Observable<PermissionGrant> {
    return requestPermission("user_videos", PermissionType.READ)
  }

  fun requestPublishPagesPermission(): Observable<PermissionGrant> {
    return requestPermission("publish_pages", PermissionType.PUBLISH)
  }

  fun requestToReadPages(): Observable<PermissionGrant> {
    return requestPermission("pages_show_list", PermissionType.READ)
  }

  private fun requestPermission(perm: String, type: PermissionType): Observable<PermissionGrant> {
    return requestPermissions(listOf(perm), type)
  }


  fun requestPermissions(permissions: List<String>, type: PermissionType): Observable<PermissionGrant> {
    // Nothing happens until subscription; each subscription starts a fresh SDK login of the chosen
    // kind with the given permissions.
    return loginResult()
      .doOnSubscribe {
        when (type) {
          RxLoginManager.PermissionType.PUBLISH -> LoginManager.getInstance().logInWithPublishPermissions(activity, permissions)
          RxLoginManager.PermissionType.READ -> LoginManager.getInstance().logInWithReadPermissions(activity, permissions)
          else -> throw RuntimeException("unhandled PermissionType $type")
        }
      }
      .map { result ->
        when (result) {
          // Cancellation is recognised by matching the sentinel, and one canceled event is logged
          // for every requested permission.
          _CANCELED -> {
            for (s in permissions) {
              val s1 = FirebaseEvents.canceledPermission(s)
              analytics.logEvent(s1, null)
            }
            PermissionGrant.CANCELED
          }
          else -> {
            // The token's granted and declined sets are logged as they stand, not filtered down to
            // the permissions asked for in this call.
            val accessToken = result.accessToken
            val permissionSet = accessToken.permissions
            for (s in permissionSet) {
              val s1 = FirebaseEvents.grantedPermission(s)
              analytics.logEvent(s1, null)
            }
            val accessToken1 = result.accessToken
            val declinedPermissions = accessToken1.declinedPermissions
            for (s in declinedPermissions) {
              val s1 = FirebaseEvents.declinedPermission(s)
              analytics.logEvent(s1, null)
            }
            // Any declined permission in the token gives DECLINED. For example, if publish_video
            // is granted but one other entry is declined, the result is still DECLINED.
            if (declinedPermissions.isNotEmpty()) {
              PermissionGrant.DECLINED
            } else {
              PermissionGrant.GRANTED
            }
          }
        }
      }
      .doOnError(SentryUtil.logSentryError("requestPermission error", log))
      .toObservable()
  }

  fun requestWriteToGroups(): Observable<PermissionGrant> {
    // Both permissions go into a single publish login, so one dialog covers them and one grant
    // value is emitted.
    val list = listOf("publish_to_groups", "publish_video")
    return requestPermissions(list, PermissionType.PUBLISH)
  }

  fun requestGroupsAccessMemberInfo(): Observable<PermissionGrant> {
    return requestPermission("groups_access_member_info", PermissionType.READ)
  }

  fun requestProfilePermissions() {
    // Nothing is returned; the outcome reaches only a callback that is registered on the manager
    // at that moment.
    LoginManager.getInstance().logInWithReadPermissions(activity, listOf("public_profile"))
  }

  companion object {

    private val log = LoggerFactory.getLogger(RxLoginManager::class.java)

    private val gson = Gson()

    // Sentinel result emitted when the user cancels the login flow
    val _CANCELED = object : LoginResult(null, null, null) {
      override fun toString(): String {
        return "LoginResult.CANCELED"
      }
    }

    /**
     * Takes the page token string and id. Copies the application id, declined and expired
     * permissions, expiry and last refresh from the current token, and sets a fixed permission
     * list. A current access token must already exist.
     */
    fun pageToken(access_token: String, userId: String): AccessToken {
      return AccessToken(access_token, AccessToken.getCurrentAccessToken().applicationId, userId
        , listOf("publish_video", "manage_pages", "publish_pages")
        , AccessToken.getCurrentAccessToken().declinedPermissions, AccessToken.getCurrentAccessToken().expiredPermissions, AccessTokenSource.FACEBOOK_APPLICATION_SERVICE, AccessToken.getCurrentAccessToken().expires, AccessToken.getCurrentAccessToken().lastRefresh, null)
    }

    /**
     * True only for a FacebookException whose message starts with CONNECTION_FAILURE or equals one
     * of the two network error strings; a null message gives false.
     */
    fun fbOffline(err: Throwable): Boolean {
      return err is FacebookException && err.message != null
        && (err.message!!.startsWith("CONNECTION_FAILURE") || err.message == "net::ERR_NAME_NOT_RESOLVED" || err.message == "net::ERR_INTERNET_DISCONNECTED")
    }

    fun fbNoPermission(err: Throwable): Boolean {
      // Matches Graph API errors with code 403.
      return (err is FacebookGraphResponseException && err.graphResponse.error.errorCode == 403)
    }

    fun fbMissingPublishPermissionForPage(err: Throwable): Boolean {
      // Needs both code 200 and the exact page message; a 200 with other wording gives false.
      return err is FacebookGraphResponseException && err.graphResponse.error.errorCode == 200 && err.graphResponse.error.errorMessage.contains("Subject does not have permission to create live video on this page")
    }

    fun fbMissingPublishPermissionForGroup(err: Throwable): Boolean {
      // True for code 200 with any one of three group messages.
      return err is FacebookGraphResponseException && err.graphResponse.error.errorCode == 200 &&
        (err.graphResponse.error.errorMessage.contains("Subject does not have permission to create live video on this group") ||
          err.graphResponse.error.errorMessage.contains("Requires either admin permissions or publish_to_groups") ||
          err.graphResponse.error.errorMessage.contains("Requires either admin permissions or member using installed app"))
    }

    fun fbMissingPublishPermissions(err: Throwable): Boolean {
      // Any code 200 error matches, so this is true whenever either of the narrower page or group
      // checks is true.
      return err is FacebookGraphResponseException && err.graphResponse.error.errorCode == 200
    }

    fun fbMissingAppAuth(err: Throwable): Boolean {
      // Matches Graph API errors with code 190.
      return err is FacebookGraphResponseException && err.graphResponse.error.errorCode == 190
    }

    // Retries every second while a token refresh is already in progress
    private fun retryAlreadyInProgressError(): RetryWhen.Builder {
      // An error with a null message is treated as empty text, so it is not retried; only messages
      // containing "in progress" are.
      return RetryWhen.delay(1, TimeUnit.SECONDS).retryIf { e -> (e.message ?: "").contains("in progress") }
        .action { duration -> log.warn("cant refresh token retry in {}msec " + duration.throwable(), duration.durationMs()) }
    }

    /**
     * Built once in the companion. Because of share(), callers who subscribe while a refresh is
     * running join that one refresh instead of starting another.
     */
    private val sharedRefreshToken = RxFacebook.refreshToken()
      .retryWhen(retryAlreadyInProgressError().build())
      .toObservable()
      .share()

    fun refreshAccessToken(): Observable<AccessToken> {
      // Returns the same shared stream on every call.
      return sharedRefreshToken
    }

  }

}
