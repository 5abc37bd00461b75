// Stand-in of the Facebook SDK class com.facebook.FacebookCallback, for a build without the real SDK.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
