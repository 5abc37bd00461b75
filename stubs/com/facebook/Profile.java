// Stand-in of the Facebook SDK class com.facebook.Profile, for a build without the real SDK.
// The current profile is kept next to the current access token (SharedPreferences), so it
// survives a restart.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public final class Profile {
    private static final String CACHE_KEY = "com.facebook.ProfileManager.CachedProfile";

    private static Profile current;
    private static Context loadedFrom;

    private final String id;
    private final String firstName;
    private final String middleName;
    private final String lastName;
    private final String name;
    private final Uri linkUri;

    public Profile(String id, String firstName, String middleName, String lastName, String name, Uri linkUri) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("Argument 'id' cannot be null or empty");
        }
        this.id = id;
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
        this.name = name;
        this.linkUri = linkUri;
    }

    public static synchronized Profile getCurrentProfile() {
        Context context = FacebookSdk.context();
        if (context != null && context != loadedFrom) {
            loadedFrom = context;
            current = fromJson(AccessToken.prefs(context).getString(CACHE_KEY, null));
        }
        return current;
    }

    /**
     * Only the static field and the stored JSON change; unlike the SDK, no current-profile-changed
     * broadcast is sent, so profile trackers are not told of the new profile.
     */
    public static synchronized void setCurrentProfile(Profile profile) {
        current = profile;
        Context context = FacebookSdk.context();
        if (context != null) {
            loadedFrom = context;
            SharedPreferences.Editor editor = AccessToken.prefs(context).edit();
            if (profile == null) {
                editor.remove(CACHE_KEY);
            } else {
                editor.putString(CACHE_KEY, profile.toJson().toString());
            }
            editor.apply();
        }
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getName() {
        return name;
    }

    public Uri getLinkUri() {
        return linkUri;
    }

    /** <graph base>/<id>/picture?width=<w>&height=<h> */
    public Uri getProfilePictureUri(int width, int height) {
        // Width and height are appended as given, zeros included, and the URL has no API version;
        // the SDK rejects a picture request where both are zero.
        return Uri.parse(GraphRequest.graphBaseUrl()).buildUpon()
                .appendPath(id)
                .appendPath("picture")
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height))
                .build();
    }

    @Override
    public String toString() {
        return "{Profile id:" + id + " name:" + name + "}";
    }

    private JSONObject toJson() {
        try {
            return new JSONObject().put("id", id).put("first_name", firstName).put("middle_name", middleName)
                    .put("last_name", lastName).put("name", name)
                    .put("link_uri", linkUri != null ? linkUri.toString() : null);
        } catch (JSONException e) {
            throw new FacebookException("cannot store profile", e);
        }
    }

    private static Profile fromJson(String stored) {
        if (stored == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(stored);
            String link = o.optString("link_uri", null);
            return new Profile(o.getString("id"), o.optString("first_name", null), o.optString("middle_name", null),
                    o.optString("last_name", null), o.optString("name", null), link != null ? Uri.parse(link) : null);
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }
}
