// Stand-in of the Facebook SDK class com.facebook.login.LoginManager, for a build without the real
// SDK. There is no Facebook log-in screen: a log-in asks the Graph stand-in for a token
// (POST <graph>/oauth/access_token), then fetches /me, sets the current AccessToken and Profile
// and hands a LoginResult to the FacebookCallback registered for each CallbackManager.
package com.facebook.login;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.internal.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginManager {
    /** Token lifetime when the reply has no expires_in: 60 days, as Facebook's long-lived tokens. */
    private static final long DEFAULT_EXPIRES_SECONDS = 60L * 24 * 60 * 60;

    private static LoginManager instance;

    /**
     * Unlike the SDK, where a result reaches the callback only once the app passes
     * onActivityResult to its CallbackManager, here callbacks are held in a weakly keyed map (one
     * per manager) and called directly by logIn.
     */
    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new WeakHashMap<>();

    /**
     * The SDK's LoginManager constructor throws when FacebookSdk has not been initialized; this
     * one checks nothing, and logIn initializes the SDK from the Activity instead.
     */
    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        synchronized (callbacks) {
            callbacks.put(callbackManager, callback);
        }
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        synchronized (callbacks) {
            callbacks.remove(callbackManager);
        }
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // The SDK throws a FacebookException when a publish permission is passed here, or a read
        // permission to logInWithPublishPermissions; neither method checks the list in this stub.
        logIn(activity, permissions, "read");
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions, "publish");
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /**
     * Runs the log-in on a background thread; the result (onSuccess or onError, never onCancel) is
     * delivered on the calling thread's Looper if it has one, else on that background thread, to
     * the callbacks registered at that moment.
     */
    private void logIn(Activity activity, Collection<String> permissions, String permissionType) {
        if (activity != null) {
            FacebookSdk.sdkInitialize(activity);
        }
        List<String> requested = permissions != null ? new ArrayList<>(permissions) : new ArrayList<>();
        Looper looper = Looper.myLooper();
        Thread worker = new Thread(() -> {
            LoginResult result = null;
            FacebookException failure = null;
            try {
                result = obtainToken(requested, permissionType);
            } catch (FacebookException e) {
                failure = e;
            } catch (RuntimeException e) {
                failure = new FacebookException(e);
            }
            LoginResult r = result;
            FacebookException f = failure;
            Runnable deliver = () -> {
                List<FacebookCallback<LoginResult>> targets;
                synchronized (callbacks) {
                    targets = new ArrayList<>(callbacks.values());
                }
                for (FacebookCallback<LoginResult> cb : targets) {
                    if (f != null) {
                        cb.onError(f);
                    } else {
                        cb.onSuccess(r);
                    }
                }
            };
            if (looper != null) {
                new Handler(looper).post(deliver);
            } else {
                deliver.run();
            }
        }, "facebook-login-standin");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * POST <graph>/oauth/access_token, form: grant_type=client_credentials, client_id=<app id>,
     * scope=<requested permissions, comma-separated>, permission_type=read|publish, plus
     * access_token=<current token> when someone is logged in. Reply:
     * {"access_token","user_id","expires_in"(s),"granted_scopes","denied_scopes"} (scopes as a
     * comma-separated string or a JSON array; granted_scopes = every permission the token has).
     */
    private static LoginResult obtainToken(List<String> requested, String permissionType) {
        String appId = FacebookSdk.getApplicationId();
        Bundle params = new Bundle();
        params.putString("grant_type", "client_credentials");
        params.putString("client_id", appId);
        params.putString("scope", TextUtils.join(",", requested));
        params.putString("permission_type", permissionType);
        GraphResponse response = new GraphRequest(AccessToken.getCurrentAccessToken(), "oauth/access_token", params,
                HttpMethod.POST).executeAndWait();
        FacebookRequestError error = response.getError();
        if (error != null) {
            Throwable cause = error.getException().getCause();
            if (error.getRequestStatusCode() < 0 && cause instanceof IOException) {
                throw new FacebookException("CONNECTION_FAILURE: " + cause.getMessage(), cause);
            }
            throw new FacebookException(error.getErrorMessage());
        }
        JSONObject reply = response.getJSONObject();
        String token = reply != null ? reply.optString("access_token", "") : "";
        if (token.isEmpty()) {
            throw new FacebookException("Log-in reply has no access_token");
        }
        JSONObject me = Utility.awaitGetGraphMeRequestWithCache(token);
        String userId = reply.optString("user_id", me != null ? me.optString("id", "") : "");
        if (userId.isEmpty()) {
            throw new FacebookException("Log-in reply has no user_id");
        }
        Set<String> granted = reply.has("granted_scopes") ? scopes(reply.opt("granted_scopes")) : new HashSet<>(requested);
        Set<String> denied = scopes(reply.opt("denied_scopes"));
        long expiresIn = reply.optLong("expires_in", DEFAULT_EXPIRES_SECONDS);
        long now = System.currentTimeMillis();
        AccessToken accessToken = new AccessToken(token, appId, userId, granted, denied, null,
                AccessTokenSource.WEB_VIEW, new Date(now + expiresIn * 1000L), new Date(now), null);
        AccessToken.setCurrentAccessToken(accessToken);

        if (me != null && userId.equals(me.optString("id"))) {
            String link = me.optString("link", "");
            Profile.setCurrentProfile(new Profile(userId, me.optString("first_name", null), me.optString("middle_name", null),
                    me.optString("last_name", null), me.optString("name", null),
                    link.isEmpty() ? null : android.net.Uri.parse(link)));
        } else {
            Profile profile = Profile.getCurrentProfile();
            if (profile == null || !profile.getId().equals(userId)) {
                Profile.setCurrentProfile(null);
            }
        }
        Set<String> recentlyGranted = new HashSet<>(requested);
        recentlyGranted.retainAll(granted);
        Set<String> recentlyDenied = new HashSet<>(requested);
        recentlyDenied.retainAll(denied);
        return new LoginResult(accessToken, recentlyGranted, recentlyDenied);
    }

    private static Set<String> scopes(Object value) {
        Set<String> result = new HashSet<>();
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                result.add(array.optString(i));
            }
        } else if (value instanceof String) {
            for (String s : ((String) value).split(",")) {
                if (!s.trim().isEmpty()) {
                    result.add(s.trim());
                }
            }
        }
        return result;
    }
}
