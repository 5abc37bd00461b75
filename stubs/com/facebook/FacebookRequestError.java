// Stand-in of the Facebook SDK class com.facebook.FacebookRequestError, for a build without the
// real SDK. Built from the Graph API's {"error":{"message","type","code","error_subcode"}}, or from
// a connection failure (codes -1, exception = the failure).
package com.facebook;

import org.json.JSONObject;

public final class FacebookRequestError {
    static final int INVALID_ERROR_CODE = -1;
    static final int INVALID_HTTP_STATUS_CODE = -1;

    private final int requestStatusCode;
    private final int errorCode;
    private final int subErrorCode;
    private final String errorType;
    private final String errorMessage;
    private final FacebookException exception;

    FacebookRequestError(int requestStatusCode, int errorCode, int subErrorCode, String errorType,
                         String errorMessage) {
        this.requestStatusCode = requestStatusCode;
        this.errorCode = errorCode;
        this.subErrorCode = subErrorCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
        // A Graph error gets a plain FacebookException in this stub, whereas the SDK wraps it in a
        // FacebookServiceException that carries this error object.
        this.exception = new FacebookException(errorMessage != null ? errorMessage : "Graph error " + errorCode);
    }

    /** A request that got no reply (connection failure, bad URL...). */
    FacebookRequestError(Exception failure) {
        this.requestStatusCode = INVALID_HTTP_STATUS_CODE;
        this.errorCode = INVALID_ERROR_CODE;
        this.subErrorCode = INVALID_ERROR_CODE;
        this.errorType = null;
        this.errorMessage = null;
        this.exception = failure instanceof FacebookException ? (FacebookException) failure : new FacebookException(failure);
    }

    static FacebookRequestError fromGraphError(int status, JSONObject reply) {
        Object error = reply.opt("error");
        if (error instanceof JSONObject) {
            JSONObject e = (JSONObject) error;
            return new FacebookRequestError(status, e.optInt("code", INVALID_ERROR_CODE),
                    e.optInt("error_subcode", INVALID_ERROR_CODE), e.optString("type", null),
                    e.optString("message", null));
        }
        // OAuth style: {"error":"invalid_request","error_description":"..."}
        String type = String.valueOf(error);
        return new FacebookRequestError(status, INVALID_ERROR_CODE, INVALID_ERROR_CODE, type,
                reply.optString("error_description", type));
    }

    public int getRequestStatusCode() {
        return requestStatusCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getSubErrorCode() {
        return subErrorCode;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorMessage() {
        return errorMessage != null ? errorMessage : exception.getLocalizedMessage();
    }

    public FacebookException getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "{HttpStatus: " + requestStatusCode + ", errorCode: " + errorCode + ", subErrorCode: " + subErrorCode
                + ", errorType: " + errorType + ", errorMessage: " + getErrorMessage() + "}";
    }
}
