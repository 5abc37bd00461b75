package io.live4.apiclient.internal;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Builders of the requests the app sends.
 */
public class HttpUtils {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static Request GET(String url) {
        return new Request.Builder().url(url).build();
    }

    public static Request GET(HttpUrl url) {
        return new Request.Builder().url(url).build();
    }

    public static Request HEAD(String url) {
        return new Request.Builder().url(url).head().build();
    }

    public static Request HEAD(HttpUrl url) {
        return new Request.Builder().url(url).head().build();
    }

    /** A GET of the bytes start..end; an end below 0 leaves the range open. */
    public static Request GETRange(HttpUrl url, long start, long end) {
        return new Request.Builder().url(url)
                .header("Range", "bytes=" + start + "-" + (end < 0 ? "" : String.valueOf(end)))
                .build();
    }

    public static Request postAsJsonRequest(String url, String json) {
        return new Request.Builder().url(url).post(RequestBody.create(json, JSON)).build();
    }
}
