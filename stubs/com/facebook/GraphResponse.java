// Stand-in of the Facebook SDK class com.facebook.GraphResponse, for a build without the real SDK.
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GraphResponse {
    /** Key under which a reply that is a bare JSON value (true, a number, a string) is wrapped, as the SDK does. */
    static final String NON_JSON_RESULT = "FACEBOOK_NON_JSON_RESULT";

    private final GraphRequest request;
    private final String rawResponse;
    private final JSONObject graphObject;
    private final FacebookRequestError error;

    GraphResponse(GraphRequest request, String rawResponse, JSONObject graphObject, FacebookRequestError error) {
        this.request = request;
        this.rawResponse = rawResponse;
        this.graphObject = graphObject;
        this.error = error;
    }

    /**
     * Builds the response from the HTTP reply. A JSON object with an "error" member is a Graph
     * error ({"error":{"message","type","code","error_subcode"}}); a reply with status outside
     * 2xx and no such member, or one that is not JSON, is an error too. A Graph error with code
     * 190 (invalid token) for the current access token clears the current token, so callers see
     * the session as closed.
     */
    static GraphResponse fromHttp(GraphRequest request, int status, String raw) {
        Object value;
        try {
            value = new JSONTokener(raw).nextValue();
        } catch (JSONException e) {
            value = null;
        }
        boolean ok = status >= 200 && status < 300;
        JSONObject object = null;
        FacebookRequestError error = null;
        if (value instanceof JSONObject && ((JSONObject) value).has("error")) {
            error = FacebookRequestError.fromGraphError(status, (JSONObject) value);
        } else if (!ok) {
            error = new FacebookRequestError(status, -1, -1, null, "HTTP " + status + " from the Graph API");
        } else if (value instanceof JSONObject) {
            object = (JSONObject) value;
        } else if (value instanceof Boolean || value instanceof Number || value instanceof String) {
            object = new JSONObject();
            try {
                object.put(NON_JSON_RESULT, value);
            } catch (JSONException ignored) {
                // a non-null key and a plain value cannot fail
            }
        } else if (value == null || value == JSONObject.NULL) {
            error = new FacebookRequestError(status, -1, -1, null, "Graph reply is not JSON");
        }
        if (error != null && error.getErrorCode() == 190) {
            String token = request.tokenString();
            AccessToken current = AccessToken.getCurrentAccessToken();
            if (token != null && current != null && token.equals(current.getToken())) {
                AccessToken.setCurrentAccessToken(null);
            }
        }
        return new GraphResponse(request, raw, object, error);
    }

    public final FacebookRequestError getError() {
        return error;
    }

    public final JSONObject getJSONObject() {
        return graphObject;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    @Override
    public String toString() {
        int code = error != null ? error.getRequestStatusCode() : 200;
        return "{Response:  responseCode: " + code + ", graphObject: " + graphObject + ", error: " + error + "}";
    }
}
