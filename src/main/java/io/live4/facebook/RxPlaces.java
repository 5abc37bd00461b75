/*
 * Finds nearby places and page categories through the Facebook SDK and Graph API. places chains
 * four steps: PlaceManager builds a search request from the device location,
 * RxFacebook.INSTANCE.okfbresponse executes it, Gson parses the body, and the places are sorted by
 * check-ins. placeSearchRequestParams prepares the search input and categories fetches the
 * category tree with the current token. The nested classes are the Gson targets for both
 * responses.
 */
package io.live4.facebook;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.places.PlaceManager;
import com.facebook.places.model.PlaceSearchRequestParams;
import com.github.davidmoten.rx.RetryWhen;
import com.google.gson.GsonBuilder;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Emitter;
import rx.Observable;

public class RxPlaces {

    private static final Logger log = LoggerFactory.getLogger(RxPlaces.class);

    public static class Place {
        public String id;
        public String name;
        public int checkins;
        public Category[] category_list;

        @Override public String toString() {
            return id + ", " + name + ", " + checkins + ", category_list: [" + Arrays.toString(category_list) + "]";
        }
    }

    public static class PageCategory {
        public String id;
        public String name;
        public String api_enum;
        public PageCategory[] fb_page_categories;

        @Override public String toString() {
            return id + ", " + name + ", " + api_enum + ", fb_page_categories: [" + Arrays.toString(fb_page_categories) + "]";
        }
    }

    public static class PlacesResponse {
        public Place[] data;
    }

    public static class PageCategories {
        public PageCategory[] data;
    }


    /**
     * retryWhen sits before the request runs, so it resubscribes only to searchPlacesRequest. A
     * location or request-building failure is retried up to three times, one second apart. Errors
     * from executing or parsing the request are not retried.
     */
    public static Observable<Place> places(PlaceSearchRequestParams request) {
        return searchPlacesRequest(request)
                .retryWhen(RetryWhen.maxRetries(3).delay(1L, TimeUnit.SECONDS).build())
                .concatMap(RxFacebook.INSTANCE::okfbresponse)
                .concatMap(RxPlaces::placesFromResponse)
                .sorted((p1, p2) -> p2.checkins - p1.checkins);
    }

    private static Observable<Place> placesFromResponse(GraphResponse response) {
        PlacesResponse placesResponse = new GsonBuilder().create()
                .fromJson(response.getRawResponse(), PlacesResponse.class);
        // Emits each parsed place individually so the sort and any downstream operators work per
        // place.
        return Observable.from(placesResponse.data);
    }

    public static Observable<GraphRequest> searchPlacesRequest(PlaceSearchRequestParams params) {
        // Emits one GraphRequest once PlaceManager has built it, or an error if location fails;
        // BUFFER holds the request until it is requested downstream.
        return Observable.create(emitter -> {
            PlaceManager.newPlaceSearchRequest(params, placesCallback(emitter));
        }, Emitter.BackpressureMode.BUFFER);
    }

    private static PlaceManager.OnRequestReadyCallback placesCallback(Emitter<GraphRequest> emitter) {
        return new PlaceManager.OnRequestReadyCallback() {
            @Override public void onLocationError(PlaceManager.LocationError locationError) {
                // The error carries only the LocationError constant's name as its message, with no
                // cause attached.
                emitter.onError(new Throwable(locationError.name()));
            }

            @Override public void onRequestReady(GraphRequest request) {
                emitter.onNext(request);
                // Completes right after the single request so concatMap downstream can move on.
                emitter.onCompleted();
            }
        };
    }

    public static PlaceSearchRequestParams placeSearchRequestParams(int limit, int distance) {
        // Overload with no search text, so results are not filtered by text.
        return placeSearchRequestParams(null, limit, distance);
    }

    public static PlaceSearchRequestParams placeSearchRequestParams(@Nullable String searchText, int limit, int distance) {
        PlaceSearchRequestParams.Builder requestBuilder = new PlaceSearchRequestParams.Builder();

        // A null or empty search text leaves the search text unset on the builder.
        if (null != searchText && !"".equals(searchText)) {
            requestBuilder.setSearchText(searchText);
        }
        requestBuilder.setDistance(distance);
        requestBuilder.setLimit(limit);
        // The requested fields mirror Place's fields plus location; Place has no location field,
        // so Gson discards it.
        requestBuilder.addField("id");
        requestBuilder.addField("name");
        requestBuilder.addField("location");
        requestBuilder.addField("checkins");
        requestBuilder.addField("category_list");
        return requestBuilder.build();
    }

    public static Observable<PageCategory> categories() {
        GraphRequest request = new GraphRequest();
        request.setGraphPath("fb_page_categories");
        // Uses whatever token is current at call time, which may be null if nobody is logged in.
        request.setAccessToken(AccessToken.getCurrentAccessToken());
        return RxFacebook.INSTANCE.okfbresponse(request).concatMap(RxPlaces::categoriesFromResponse);
    }

    private static Observable<PageCategory> categoriesFromResponse(GraphResponse response) {
        PageCategories pageCategories = new GsonBuilder().create()
                .fromJson(response.getRawResponse(), PageCategories.class);
        // Flattens the top-level categories; nested fb_page_categories stay inside each emitted
        // item.
        return Observable.from(pageCategories.data);
    }
}
