// Stand-in of the Facebook SDK class com.facebook.places.PlaceManager, for a build without the
// real SDK. Finds the device location with Android's LocationManager, then hands over a GraphRequest
// GET <graph>/search?type=place&center=<lat>,<lng>&distance=..&limit=..&q=..&fields=.. with the
// current access token.
package com.facebook.places;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.places.model.PlaceSearchRequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class PlaceManager {
    /** How long to wait for a location fix when no last known location exists. */
    private static final long LOCATION_TIMEOUT_MS = 30_000;

    public enum LocationError {
        LOCATION_PERMISSION_DENIED,
        LOCATION_SERVICES_DISABLED,
        LOCATION_TIMEOUT,
        UNKNOWN_ERROR
    }

    public interface OnRequestReadyCallback {
        void onRequestReady(GraphRequest request);

        void onLocationError(LocationError error);
    }

    private PlaceManager() {
    }

    /** Works on a background thread; the callback is called from that thread. */
    public static void newPlaceSearchRequest(PlaceSearchRequestParams params, OnRequestReadyCallback callback) {
        Thread worker = new Thread(() -> {
            Location location;
            try {
                location = currentLocation(FacebookSdk.getApplicationContext());
            } catch (LocationException e) {
                callback.onLocationError(e.error);
                return;
            } catch (SecurityException e) {
                callback.onLocationError(LocationError.LOCATION_PERMISSION_DENIED);
                return;
            } catch (RuntimeException e) {
                callback.onLocationError(LocationError.UNKNOWN_ERROR);
                return;
            }
            Bundle p = new Bundle();
            p.putString("type", "place");
            p.putString("center", location.getLatitude() + "," + location.getLongitude());
            if (params.getDistance() > 0) {
                p.putInt("distance", params.getDistance());
            }
            if (params.getLimit() > 0) {
                p.putInt("limit", params.getLimit());
            }
            if (params.getSearchText() != null && !params.getSearchText().isEmpty()) {
                p.putString("q", params.getSearchText());
            }
            if (!params.getFields().isEmpty()) {
                p.putString("fields", TextUtils.join(",", params.getFields()));
            }
            callback.onRequestReady(new GraphRequest(AccessToken.getCurrentAccessToken(), "search", p, HttpMethod.GET));
        }, "facebook-places-standin");
        worker.setDaemon(true);
        worker.start();
    }

    private static Location currentLocation(Context context) throws LocationException {
        if (!granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && !granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            throw new LocationException(LocationError.LOCATION_PERMISSION_DENIED);
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            throw new LocationException(LocationError.UNKNOWN_ERROR);
        }
        List<String> providers = new ArrayList<>(lm.getProviders(true));
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        if (providers.isEmpty()) {
            throw new LocationException(LocationError.LOCATION_SERVICES_DISABLED);
        }
        // Any last known fix is taken, however old: the newest one across the enabled providers
        // wins. The SDK's location scanner instead skips a fix older than its maximum age (a
        // request parameter) and waits for a fresh one.
        Location best = null;
        for (String provider : providers) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        if (best != null) {
            return best;
        }
        AtomicReference<Location> fix = new AtomicReference<>();
        CountDownLatch got = new CountDownLatch(1);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location l) {
                fix.compareAndSet(null, l);
                got.countDown();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        HandlerThread thread = new HandlerThread("facebook-places-location");
        thread.start();
        try {
            for (String provider : providers) {
                lm.requestLocationUpdates(provider, 0L, 0f, listener, thread.getLooper());
            }
            if (!got.await(LOCATION_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw new LocationException(LocationError.LOCATION_TIMEOUT);
            }
            return fix.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new LocationException(LocationError.UNKNOWN_ERROR);
        } finally {
            lm.removeUpdates(listener);
            thread.quitSafely();
        }
    }

    private static boolean granted(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    private static final class LocationException extends Exception {
        final LocationError error;

        LocationException(LocationError error) {
            super(error.name());
            this.error = error;
        }
    }
}
