/*
 * Loads a JSON resource and maps it to LRVProfile values by string key.
 */
package io.live4.camera.gopro;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.live4.camera.LRVProfile;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class GoproProfileMap {

    static Map<String, LRVProfile> loadProfileMap(Gson gson, String file) throws IOException {
        // getResource resolves a name without a leading slash against this package and returns
        // null when the resource is absent, which makes the read fail.
        String json = IOUtils.toString(GoproProfileMap.class.getResource(file), StandardCharsets.UTF_8);
        Type t = new TypeToken<Map<String, LRVProfile>>(){}.getType();
        return gson.fromJson(json, t);
    }

}
