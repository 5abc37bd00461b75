/*
 * Wraps Graph API calls for live videos as Observables. Each method builds one GraphRequest
 * against a user, page or video node and hands it to RxFacebook.INSTANCE.okfbresponse. Most
 * methods parse the raw body into the shared LiveVideo shape, which holds only the fields that
 * call requested. Comments are the exception: they come back as a list and are reversed before
 * emitting. LiveParamsBuilder assembles the POST parameters used to create, update and end a
 * video.
 */
package io.live4.facebook;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.live4.model.FacebookComment;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

public class RxLiveVideo {

    private static final Logger log = LoggerFactory.getLogger(RxLiveVideo.class);

    public static Observable<LiveVideo> createLiveVideo(AccessToken token, Bundle params, String pageId) {

        // With no page id, the video is created on the token owner's node; otherwise the page's.
        String nodeId = pageId == null ? token.getUserId() : pageId;

        GraphRequest request = new GraphRequest(
                token,
                nodeId + "/live_videos",
                params,
                HttpMethod.POST);

        // Each call builds its own Gson; fields absent from the response remain null or zero in
        // LiveVideo.
        Gson gson = new GsonBuilder().create();

        return RxFacebook.INSTANCE.okfbresponse(request)
                .map(res -> gson.fromJson(res.getRawResponse(), LiveVideo.class));
    }


    /**
     * POSTs whatever params are given straight to the video node; the reply populates only the
     * fields it returns.
     */
    public static Observable<LiveVideo> liveVideoUpdate(AccessToken token, String videoId, Bundle params) {

        GraphRequest request = new GraphRequest(token,
                "/" + videoId,
                params, HttpMethod.POST);

        Gson gson = new GsonBuilder().create();
        return RxFacebook.INSTANCE.okfbresponse(request)
                .map(res -> gson.fromJson(res.getRawResponse(), LiveVideo.class));

    }

    public static Observable<LiveVideo> getLiveViews(AccessToken token, String videoId) {

        // The field selection is in the path rather than the params bundle, so only id and
        // live_views are expected back.
        GraphRequest request = new GraphRequest(token,
                "/" + videoId + "?fields=live_views", null, HttpMethod.GET);

        Gson gson = new GsonBuilder().create();
        return RxFacebook.INSTANCE.okfbresponse(request)
                .map(res -> gson.fromJson(res.getRawResponse(), LiveVideo.class));
    }

    public static Observable<LiveVideo> getReactionsCount(AccessToken token, String videoId) {

        GraphRequest request = new GraphRequest(token,
                "/" + videoId + "?fields=reactions.limit(0).summary(true)", null, HttpMethod.GET);

        Gson gson = new GsonBuilder().create();
        return RxFacebook.INSTANCE.okfbresponse(request)
                .map(res -> gson.fromJson(res.getRawResponse(), LiveVideo.class));
    }

    public static Observable<LiveVideo> getPrivacy(AccessToken token, String videoId) {
        Bundle params = new Bundle();
        // Same single-field pattern as getLiveViews, but the fields selection is passed through
        // the params bundle.
        params.putString("fields", "privacy");
        GraphRequest request = new GraphRequest(token,
                "/" + videoId, params, HttpMethod.GET);
        Gson gson = new GsonBuilder().create();
        return RxFacebook.INSTANCE.okfbresponse(request)
                .map(res -> gson.fromJson(res.getRawResponse(), LiveVideo.class));
    }

    public static Observable<List<FacebookComment>> getVideoComments(AccessToken token, String videoId) {
        // The params ask for stream-filtered comments newest first.
        Bundle params = new Bundle();
        params.putString("summary", "total_count");
        params.putString("filter", "stream");
        params.putString("order", "reverse_chronological");
        params.putString("fields", "id,message,from,created_time");
        GraphRequest request = new GraphRequest(token,
                "/" + videoId + "/comments?fields=message,from,created_time", params, HttpMethod.GET);
        Gson gson = new GsonBuilder().create();
        return RxFacebook.INSTANCE.okfbresponse(request)
                .concatMap(res -> {
                    CommentsEdge responseBody = gson.fromJson(res.getRawResponse(), CommentsEdge.class);
                    if (responseBody != null && responseBody.data != null) {
                        List<FacebookComment> facebookComments = responseBody.data;
                        // Reverses the parsed list in place, so newest-first results are emitted
                        // oldest first; comments returned as A, B, C are emitted as C, B, A.
                        Collections.reverse(facebookComments);
                        return Observable.just(facebookComments);
                    }
                    // A body without data completes the stream with no item, so subscribers must
                    // not expect exactly one emission.
                    return Observable.empty();
                });
    }

    public static Observable<LiveVideo> endVideo(AccessToken token, String videoId) {
        // The end flag is sent both in the path query and as a boolean body parameter.
        Bundle params = LiveParamsBuilder.liveParams().endStream().build();
        GraphRequest request = new GraphRequest(token,
                "/" + videoId + "?end_live_video=true", params, HttpMethod.POST);
        Gson gson = new GsonBuilder().create();
        return RxFacebook.INSTANCE.okfbresponse(request)
                .map(res -> gson.fromJson(res.getRawResponse(), LiveVideo.class));
    }


    /**
     * Generic read: the caller's params choose which LiveVideo fields are filled.
     */
    public static Observable<LiveVideo> getLiveVideo(AccessToken token, String videoId, Bundle params) {
        GraphRequest request = new GraphRequest(token,
                "/" + videoId, params, HttpMethod.GET);
        Gson gson = new GsonBuilder().create();
        return RxFacebook.INSTANCE.okfbresponse(request)
                .map(res -> gson.fromJson(res.getRawResponse(), LiveVideo.class));
    }

    public static Observable<LiveVideo> getPermalinkUrl(AccessToken token, String videoId) {
        GraphRequest request = new GraphRequest(token, "/" + videoId + "?fields=permalink_url", null, HttpMethod.GET);
        Gson gson = new GsonBuilder().create();
        return RxFacebook.INSTANCE.okfbresponse(request)
                .map(res -> gson.fromJson(res.getRawResponse(), LiveVideo.class));
    }

    /**
     * Union of every field these queries can return; each response fills only what its request
     * asked for.
     */
    public static class LiveVideo {
        public String id;
        public String secure_stream_url;
        public String stream_url;
        public String[] stream_secondary_urls;
        public String[] secure_stream_secondary_urls;
        public String status;
        public int live_views;
        public FacebookTotalReactionsResponse.LikesSummary reactions;
        public FBPrivacy privacy;
        public String permalink_url;

    }

    public static class FBPrivacy {
        public String value;
        public String description;
        public String friends;
        public String allow;
        public String deny;
        public String networks;
    }


    /**
     * Fluent builder whose setters all write into the same Bundle and return this, so calls can be
     * chained in any order.
     */
    public static class LiveParamsBuilder {

        public static LiveParamsBuilder liveParams() {
            return new LiveParamsBuilder();
        }

        private Bundle bundle = new Bundle();

        public Bundle build() {
            // Returns the live Bundle rather than a copy, so setter calls made after build still
            // change it.
            return bundle;
        }

        public LiveParamsBuilder privacy(Privacy privacy) {
            JSONObject pjson = new JSONObject();
            // The privacy value is wrapped as a JSON object with a single "value" key and stored
            // as a string parameter.
            try {
                pjson.put("value", privacy.getFbValue());
            } catch (JSONException e) {
                // On JSONException the error is only logged, and the parameter is still written
                // from whatever the object held, here an empty object.
                log.error("cant parse json " + e, e);
            }
            bundle.putString("privacy", pjson.toString());
            return this;
        }

        public LiveParamsBuilder description(String d) {
            bundle.putString("description", d);
            return this;
        }

        public LiveParamsBuilder place(String id) {
            bundle.putString("place", id);
            return this;
        }

        public LiveParamsBuilder endStream() {
            bundle.putBoolean("end_live_video", true);
            return this;
        }


    }

}
