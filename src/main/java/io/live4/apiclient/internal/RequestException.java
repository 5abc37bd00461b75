/*
 * Wraps the IOException from a failed okhttp call so that code catching IOException can still read
 * the Request that failed.
 */
package io.live4.apiclient.internal;

import java.io.IOException;

import okhttp3.Request;

/**
 * IOException that keeps the okhttp request which failed.
 */
public class RequestException extends IOException {

    private static final long serialVersionUID = 1L;

    private Request request;

    public RequestException(Request request, IOException cause) {
        super(cause);
        this.request = request;
    }

    public Request getRequest() {
        return this.request;
    }
}
