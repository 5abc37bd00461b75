// Stand-in for RxPermissions (com.tbruyelle.rxpermissions, RxJava 1 line; not served): runtime
// permission checks and requests through the Activity, only the members the app calls.
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import rx.Observable;

public class RxPermissions {
    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public boolean isGranted(String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Emits true when every permission is granted. Missing ones are requested from the system and
     * the answer is read again when the activity is back, so a denial gives false.
     */
    public Observable<Boolean> request(String... permissions) {
        return Observable.defer(() -> {
            for (String p : permissions) {
                if (!isGranted(p)) {
                    activity.requestPermissions(permissions, 42);
                    break;
                }
            }
            for (String p : permissions) {
                if (!isGranted(p)) return Observable.just(false);
            }
            return Observable.just(true);
        });
    }
}
