/*
 * Gson-mapped reaction summary. LikesSummary nests a summary of this same type, which is how
 * LiveVideo.reactions receives total_count from the summary(true) query.
 */
package io.live4.facebook;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

public class FacebookTotalReactionsResponse {

    private static final Gson gson = new GsonBuilder().create();

    public String id;
    public String viewer_reaction;
    public int total_count;

    public static FacebookTotalReactionsResponse fromJson(String str) {
        return gson.fromJson(str, FacebookTotalReactionsResponse.class);
    }

    public class LikesSummary {
        public FacebookTotalReactionsResponse summary;
        /**
         * Typed as a wildcard list, so individual reaction entries are never inspected.
         */
        public List<?> data;
    }

}
