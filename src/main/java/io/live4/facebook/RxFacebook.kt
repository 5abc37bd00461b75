/*
 * Wraps Facebook SDK asynchronous callbacks as RxJava 1 Observables and Singles. fbresponse
 * attaches a callback to a GraphRequest, starts it, and cancels the task on unsubscribe.
 * okfbresponse turns a response carrying an error into an onError, and email builds on
 * okfbresponse. userGroups and pageAccounts start a graph path request with the token current at
 * subscription, then parse the raw body into a list. profile and refreshToken bridge the SDK's own
 * callbacks into a Single.
 */
package io.live4.facebook

import android.net.Uri
import com.facebook.AccessToken
import com.facebook.FacebookException
import com.facebook.FacebookGraphResponseException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import com.facebook.Profile
import com.facebook.internal.Utility
import io.live4.bundle
import io.live4.parseJsonOrNull
import org.json.JSONObject
import org.slf4j.LoggerFactory
import rx.Emitter
import rx.Observable
import rx.Single

object RxFacebook {

    @JvmStatic
    private val log = LoggerFactory.getLogger(RxFacebook::class.java)

    /**
     * Emits one GraphResponse and then completes, whether or not that response carries an error.
     * The callback is set before executeAsync, so it is in place when the request finishes. BUFFER
     * mode holds the item until downstream requests it.
     */
    fun fbresponse(req: GraphRequest): Observable<GraphResponse> {
        return Observable.create({
       
                req.callback = object : GraphRequest.Callback {
                    override fun onCompleted(response: GraphResponse) {
                        log.debug("{} {} response {}", req.httpMethod, req.graphPath, response)
                        it.onNext(response)
                        it.onCompleted()
                    }
                }
                val task = req.executeAsync()
                // Unsubscribing cancels the task returned by executeAsync and interrupts it if it
                // is running. The isCancelled check avoids cancelling it twice.
                it.setCancellation {
                    if (!task.isCancelled) task.cancel(true)
                }
           
        }, Emitter.BackpressureMode.BUFFER)
    }

    fun okfbresponse(req: GraphRequest): Observable<GraphResponse> {
        // concatMap keeps the single response in order. A response with a non-null error becomes a
        // FacebookGraphResponseException that carries that response, so subscribers get onError
        // instead of an item.
        return fbresponse(req).concatMap {
            if (null == it.error) Observable.just(it) else Observable.error<GraphResponse>(FacebookGraphResponseException(it, "fb error"))
        }
    }

    /**
     * Each subscription builds and starts a new request with the token current at that moment.
     * limit=210 asks for up to 210 groups in one page, and no further pages are fetched.
     */
    fun userGroups(): Observable<List<Group>> = Observable.create({ emitter ->
        GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(),
                "me/groups?fields=id,name,privacy,archived&limit=210",
                object : GraphRequest.Callback {
                    override fun onCompleted(response: GraphResponse) {
                        val error = response.error
                        if (error != null) {
                            // Only the error message text is kept. Concatenating with an empty
                            // string turns a null message into the text "null".
                            emitter.onError(Throwable(""+error.errorMessage))
                        } else {
                            // If the raw body is null or does not parse, d is null and the
                            // Observable emits an empty list rather than an error.
                            val d = response.rawResponse ?.parseJsonOrNull(UserGroups::class.java)
                            emitter.onNext(d?.data ?: emptyList())
                            emitter.onCompleted()
                        }
                    }
                }
        ).executeAsync()
    }, Emitter.BackpressureMode.LATEST)

    /**
     * Follows the same flow as userGroups, but queries me/accounts, whose entries include each
     * page's access_token.
     */
    fun pageAccounts(): Observable<List<PageAccount>> = Observable.create({
        GraphRequest.newGraphPathRequest(
                AccessToken.getCurrentAccessToken(),
                "me/accounts?fields=id,access_token,name,category&limit=210",
                object : GraphRequest.Callback {
                    override fun onCompleted(response: GraphResponse) {
                        val error = response.error
                        if (error != null) {
                            it.onError(Throwable(""+error.errorMessage))
                        } else {
                            val d = response.rawResponse ?.parseJsonOrNull(UserAccounts::class.java)
                            it.onNext(d?.data ?: emptyList())
                            it.onCompleted()
                        }
                    }
                }
        ).executeAsync()
    }, Emitter.BackpressureMode.LATEST)

    /**
     * @return string email
     */
    fun email(): Single<String> = okfbresponse(GraphRequest(AccessToken.getCurrentAccessToken(), "/me", bundle("fields", "email"), HttpMethod.GET)).map({ x -> x.jsonObject.optString("email") }).toSingle()

    /**
     * If the current token is inactive, the Single fails at once and clears the SDK's current
     * profile. Otherwise it fetches the me graph data through the SDK's cached request, builds a
     * Profile, stores it as the current profile and emits it.
     */
    fun profile(): Single<Profile> = Single.create<Profile> { subscriber ->
       
            val token = AccessToken.getCurrentAccessToken()
            if (!AccessToken.isCurrentAccessTokenActive()) {
                Profile.setCurrentProfile(null)
                subscriber.onError(Throwable("access token inactive"))
                // Returning here ends the create block, so no graph request starts after onError.
                return@create 
            }
            Utility.getGraphMeRequestWithCacheAsync(token.token, object : Utility.GraphMeRequestWithCacheCallback {
                override fun onSuccess(userInfo: JSONObject) {
                    val id = userInfo.optString("id")
                    id ?.let {
                        // An empty link becomes a null Uri instead of the result of parsing an
                        // empty string.
                        val p = Profile(it,
                                userInfo.optString("first_name"),
                                userInfo.optString("middle_name"),
                                userInfo.optString("last_name"),
                                userInfo.optString("name"),
                                userInfo.optString("link").takeIf { it.isNotEmpty() } ?.let { Uri.parse(it) })
                        Profile.setCurrentProfile(p)
                        subscriber.onSuccess(p)
                    }
                }

                override fun onFailure(error: FacebookException) {
                    // The failure is logged and then passed downstream unchanged.
                    log.warn("Got unexpected exception: $error")
                    subscriber.onError(error)
                }
            })
    
    }

     /**
      * Asks the SDK to refresh the current access token, then emits the refreshed token or the
      * refresh failure.
      */
     fun refreshToken(): Single<AccessToken> {
        return Single.create { subscriber ->
            val s = subscriber.javaClass.simpleName+"@"+System.identityHashCode(subscriber)
            log.debug("refresh token subscribe {}", s)
            AccessToken.refreshCurrentAccessTokenAsync(
                    object :  AccessToken.AccessTokenRefreshCallback {
                        override fun OnTokenRefreshed(accessToken: AccessToken) {
                            log.debug("refresh token OnTokenRefreshed {}", s)
                            subscriber.onSuccess(accessToken)
                            log.debug("refresh token OnTokenRefreshed done {}", s)
                        }

                        override fun OnTokenRefreshFailed(exception: FacebookException ) {
                            // The exception is appended to the format string itself, so the single
                            // {} placeholder still takes s.
                            log.debug("refresh token OnTokenRefreshFailed {} "+exception, s)
                            subscriber.onError(exception)
                        }
                    })

        }
    }
}
