package io.live4.apiclient.internal;

import java.io.IOException;

import okhttp3.Response;

/**
 * A reply whose status the caller does not handle; the response rides along.
 */
public class UnhandledResponseException extends IOException {
    private static final long serialVersionUID = 1L;

    private final Response response;

    public UnhandledResponseException(Response response) {
        super(response.code() + " " + response.message() + " " + response.request().url());
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }
}
