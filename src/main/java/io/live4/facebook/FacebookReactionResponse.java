/*
 * Models one reaction update as Gson reads it. Field names are snake_case because Gson's default
 * mapping matches JSON keys to Java field names. One shared Gson instance, which is thread-safe,
 * parses every message, and each ReactionStream pairs a reaction kind with its value.
 */
package io.live4.facebook;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

public class FacebookReactionResponse {

    private static final Gson gson = new GsonBuilder().create();

    public long view_id;
    public List<ReactionStream> reaction_stream;

    public FacebookReactionResponse(long id, List<ReactionStream> reaction_stream) {
        this.view_id = id;
        this.reaction_stream = reaction_stream;
    }

    public static FacebookReactionResponse fromJson(String str) {
        return gson.fromJson(str, FacebookReactionResponse.class);
    }

    public static class ReactionStream {
        public int value;
        /**
         * Gson maps the key string to a constant by name; a string matching no constant is left as
         * null under Gson's default enum handling.
         */
        public ReactionType key;

        public ReactionStream(int value, ReactionType key) {
            this.value = value;
            this.key = key;
        }
    }

    public enum ReactionType {
        LIKE, HAHA, LOVE, ANGRY, SAD, WOW, THANKFUL, PRIDE
    }


}
