// A stand-in of the Firebase Remote Config class the app calls (the library is not served and its
// server cannot be reached here): it holds the defaults the app sets, and a fetch finds nothing new.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, FirebaseRemoteConfigValue> values = new LinkedHashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public synchronized void setDefaults(Map<String, Object> defaults) {
        for (Map.Entry<String, Object> e : defaults.entrySet()) {
            values.put(e.getKey(), new FirebaseRemoteConfigValue(String.valueOf(e.getValue())));
        }
    }

    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        return new LinkedHashMap<>(values);
    }

    /** No server answers, so nothing new is activated: the task completes with false. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    public synchronized boolean getBoolean(String key) {
        FirebaseRemoteConfigValue v = values.get(key);
        return v != null && v.asBoolean();
    }

    public synchronized long getLong(String key) {
        FirebaseRemoteConfigValue v = values.get(key);
        return v == null ? 0 : v.asLong();
    }
}
