// Stand-in of the Facebook SDK class com.facebook.FacebookGraphResponseException, for a build
// without the real SDK.
package com.facebook;

public class FacebookGraphResponseException extends FacebookException {
    private final GraphResponse graphResponse;

    public FacebookGraphResponseException(GraphResponse graphResponse, String errorMessage) {
        super(errorMessage);
        this.graphResponse = graphResponse;
    }

    public final GraphResponse getGraphResponse() {
        return graphResponse;
    }

    @Override
    public final String toString() {
        FacebookRequestError error = graphResponse != null ? graphResponse.getError() : null;
        StringBuilder sb = new StringBuilder("{FacebookGraphResponseException: ").append(getMessage());
        if (error != null) {
            sb.append(" httpResponseCode: ").append(error.getRequestStatusCode())
                    .append(", facebookErrorCode: ").append(error.getErrorCode())
                    .append(", facebookErrorType: ").append(error.getErrorType())
                    .append(", message: ").append(error.getErrorMessage());
        }
        return sb.append('}').toString();
    }
}
