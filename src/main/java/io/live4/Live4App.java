package io.live4;

import android.app.Application;
import android.os.Build;

public class Live4App extends Application {
    /** true makes CameraConnect use the app's own EmulatorCamera instead of a camera on Wi-Fi */
    public static boolean forceEmulatedCamera;

    public static final boolean isEmulator = Build.FINGERPRINT.startsWith("generic")
            || Build.FINGERPRINT.contains("emulator") || Build.MODEL.contains("Android SDK built for");

    public static boolean isEmulator() {
        return isEmulator;
    }
}
