// Stand-in of the Facebook SDK class com.facebook.GraphRequest, for a build without the real SDK.
// Sends the request over HTTP (OkHttp) to <live4.facebook.graphUrl>/<graphPath>.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    /** The one place the Graph address is read: system property, default graph.facebook.com (no version segment: the code names none). */
    static String graphBaseUrl() {
        String base = System.getProperty("live4.facebook.graphUrl", "https://graph.facebook.com");
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    private static final OkHttpClient HTTP = new OkHttpClient();

    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "facebook-graph-standin");
        t.setDaemon(true);
        return t;
    });

    private AccessToken accessToken;
    private String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private Callback callback;

    public GraphRequest() {
        this(null, null, null, null);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        GraphRequest request = new GraphRequest(accessToken, graphPath, null, HttpMethod.GET);
        request.setCallback(callback);
        return request;
    }

    public final HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public final String getGraphPath() {
        return graphPath;
    }

    public final void setGraphPath(String graphPath) {
        this.graphPath = graphPath;
    }

    public final AccessToken getAccessToken() {
        return accessToken;
    }

    public final void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public final Callback getCallback() {
        return callback;
    }

    public final void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Sends the request on the calling thread, runs the callback (if any) there, and returns the response. */
    public final GraphResponse executeAndWait() {
        GraphResponse response = send(null);
        Callback cb = callback;
        if (cb != null) {
            cb.onCompleted(response);
        }
        return response;
    }

    /**
     * Sends the request on a background thread. The callback runs on the calling thread's Looper
     * when it has one (as a posted message), otherwise on the background thread.
     */
    public final GraphRequestAsyncTask executeAsync() {
        GraphRequestAsyncTask task = new GraphRequestAsyncTask();
        Looper looper = Looper.myLooper();
        EXECUTOR.execute(() -> {
            GraphResponse response = send(task);
            Callback cb = callback;
            if (cb == null || task.isCancelled()) {
                task.finish();
                return;
            }
            Runnable deliver = () -> {
                if (task.finish()) {
                    cb.onCompleted(response);
                }
            };
            if (looper != null) {
                new Handler(looper).post(deliver);
            } else {
                deliver.run();
            }
        });
        return task;
    }

    /** The token string the request carries (its AccessToken, else an access_token parameter). */
    final String tokenString() {
        if (accessToken != null) {
            return accessToken.getToken();
        }
        Object t = parameters.get("access_token");
        return t != null ? t.toString() : null;
    }

    final GraphResponse send(GraphRequestAsyncTask task) {
        Request httpRequest;
        try {
            httpRequest = toHttpRequest();
        } catch (RuntimeException e) {
            return new GraphResponse(this, null, null, new FacebookRequestError(e));
        }
        Call call = HTTP.newCall(httpRequest);
        if (task != null) {
            task.attach(call);
        }
        try (Response response = call.execute()) {
            ResponseBody body = response.body();
            return GraphResponse.fromHttp(this, response.code(), body != null ? body.string() : "");
        } catch (IOException e) {
            return new GraphResponse(this, null, null, new FacebookRequestError(e));
        }
    }

    private Request toHttpRequest() {
        String path = graphPath != null ? graphPath : "";
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        // The address has no Graph API version segment, unlike the SDK, whose request URLs carry
        // the API version it is set to.
        HttpUrl url = HttpUrl.parse(graphBaseUrl() + "/" + path);
        if (url == null) {
            throw new FacebookException("Invalid Graph URL: " + graphBaseUrl() + "/" + path);
        }
        Map<String, String> params = new LinkedHashMap<>();
        for (String key : parameters.keySet()) {
            Object value = parameters.get(key);
            if (value != null) {
                params.put(key, value.toString());
            }
        }
        String token = accessToken != null ? accessToken.getToken() : null;
        if (token != null && !params.containsKey("access_token")) {
            params.put("access_token", token);
        }
        Request.Builder builder = new Request.Builder();
        if (httpMethod == HttpMethod.GET) {
            HttpUrl.Builder urlBuilder = url.newBuilder();
            for (Map.Entry<String, String> p : params.entrySet()) {
                urlBuilder.addQueryParameter(p.getKey(), p.getValue());
            }
            return builder.url(urlBuilder.build()).get().build();
        }
        // A POST is sent here as a URL-encoded form, whereas the SDK writes the request parameters
        // as multipart/form-data.
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> p : params.entrySet()) {
            form.add(p.getKey(), p.getValue());
        }
        return builder.url(url).method(httpMethod.name(), form.build()).build();
    }

    @Override
    public String toString() {
        return "{Request: accessToken: " + (accessToken == null ? "null" : accessToken)
                + ", graphPath: " + graphPath + ", httpMethod: " + httpMethod + ", parameters: " + parameters + "}";
    }
}
