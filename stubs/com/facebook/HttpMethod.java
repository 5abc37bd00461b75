// Stand-in of the Facebook SDK class com.facebook.HttpMethod, for a build without the real SDK.
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
