// Stand-in of the Facebook SDK class com.facebook.internal.Utility, for a build without the real
// SDK. Only the members the app calls (and the synchronous /me fetch the stand-in log-in uses).
package com.facebook.internal;

import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.io.Closeable;
import java.io.IOException;

import org.json.JSONObject;

public final class Utility {

    public interface GraphMeRequestWithCacheCallback {
        void onSuccess(JSONObject userInfo);

        void onFailure(FacebookException error);
    }

    private Utility() {
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
            // quietly
        }
    }

    /**
     * GET <graph>/me?fields=id,first_name,middle_name,last_name,name,link&access_token=<token>.
     * Unlike the SDK nothing is cached: every call asks the Graph API. The callback follows
     * GraphRequest.executeAsync (calling thread's Looper, else the background thread).
     */
    public static void getGraphMeRequestWithCacheAsync(String accessToken, GraphMeRequestWithCacheCallback callback) {
        GraphRequest request = meRequest(accessToken);
        request.setCallback(response -> {
            FacebookException failure = failure(response);
            if (failure != null) {
                callback.onFailure(failure);
            } else {
                callback.onSuccess(response.getJSONObject());
            }
        });
        request.executeAsync();
    }

    /** The same request on the calling thread; null when it fails. */
    public static JSONObject awaitGetGraphMeRequestWithCache(String accessToken) {
        GraphResponse response = meRequest(accessToken).executeAndWait();
        return failure(response) == null ? response.getJSONObject() : null;
    }

    private static GraphRequest meRequest(String accessToken) {
        Bundle params = new Bundle();
        params.putString("fields", "id,first_name,middle_name,last_name,name,link");
        params.putString("access_token", accessToken);
        return new GraphRequest(null, "me", params, HttpMethod.GET);
    }

    private static FacebookException failure(GraphResponse response) {
        if (response.getError() != null) {
            return response.getError().getException();
        }
        return response.getJSONObject() == null ? new FacebookException("Graph reply to /me is not a JSON object") : null;
    }
}
