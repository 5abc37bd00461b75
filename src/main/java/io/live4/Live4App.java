package io.live4;

import android.app.Application;
import android.os.Build;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;

public class Live4App extends Application {
    /** true makes CameraConnect use the app's own EmulatorCamera instead of a camera on Wi-Fi */
    public static boolean forceEmulatedCamera;

    public static final boolean isEmulator = Build.FINGERPRINT.startsWith("generic")
            || Build.FINGERPRINT.contains("emulator") || Build.MODEL.contains("Android SDK built for");

    public static boolean isEmulator() {
        return isEmulator;
    }

    private AppState appState;

    /** The one AppState; the Facebook SDK and Firebase come first, since AppState's fields use them. */
    public synchronized AppState appState() {
        if (appState == null) {
            FacebookSdk.sdkInitialize(getApplicationContext());
            FirebaseApp.initializeApp(getApplicationContext());
            appState = new AppState(getApplicationContext());
        }
        return appState;
    }
}
