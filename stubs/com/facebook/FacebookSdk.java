// Stand-in of the Facebook SDK class com.facebook.FacebookSdk, for a build without the real SDK.
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class FacebookSdk {
    static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";
    /** Used when the manifest has no com.facebook.sdk.ApplicationId meta-data (the app's placeholder). */
    static final String DEFAULT_APPLICATION_ID = "YOUR_FACEBOOK_APP_ID";

    private static volatile Context initContext;
    private static Context appIdContext;
    private static String applicationId;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        Context app = context.getApplicationContext();
        initContext = app != null ? app : context;
    }

    /**
     * The real SDK initializes itself from a content provider; here the running Application
     * (ActivityThread.currentApplication) is used when sdkInitialize was not called.
     */
    public static Context getApplicationContext() {
        Context c = context();
        if (c == null) {
            throw new FacebookException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
        }
        return c;
    }

    /** The manifest's com.facebook.sdk.ApplicationId meta-data (an "fb" prefix is dropped), else a constant. */
    public static synchronized String getApplicationId() {
        Context c = context();
        if (applicationId == null || c != appIdContext) {
            appIdContext = c;
            applicationId = readApplicationId(c);
        }
        return applicationId;
    }

    /** The application context, or null when there is none (no exception). */
    static Context context() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app instanceof Context) {
                return (Context) app;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // not running inside an Android process: only sdkInitialize's context is known
        }
        return initContext;
    }

    private static String readApplicationId(Context c) {
        if (c == null) {
            return DEFAULT_APPLICATION_ID;
        }
        try {
            ApplicationInfo ai = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
            Object value = ai.metaData != null ? ai.metaData.get(APPLICATION_ID_PROPERTY) : null;
            if (value instanceof Integer) {
                value = c.getString((Integer) value);
            }
            if (value instanceof String && !((String) value).isEmpty()) {
                String id = (String) value;
                return id.toLowerCase(java.util.Locale.ROOT).startsWith("fb") ? id.substring(2) : id;
            }
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            // no meta-data readable: fall back to the constant
        }
        return DEFAULT_APPLICATION_ID;
    }
}
