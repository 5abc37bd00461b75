// Stand-in of the Facebook SDK class com.facebook.CallbackManager, for a build without the real SDK.
package com.facebook;

import android.content.Intent;

/**
 * The stand-in log-in (login.LoginManager) hands its result straight to the FacebookCallback
 * registered for this manager, so onActivityResult has nothing left to deliver: it only answers
 * whether the request code is the SDK's log-in request code (64206).
 */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        private static final int LOGIN_REQUEST_CODE = 0xface;

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return requestCode == LOGIN_REQUEST_CODE;
                }
            };
        }
    }
}
