// Stand-in of the Facebook SDK class com.facebook.places.model.PlaceSearchRequestParams, for a
// build without the real SDK.
package com.facebook.places.model;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class PlaceSearchRequestParams {
    private final String searchText;
    private final int distance;
    private final int limit;
    private final Set<String> fields;

    private PlaceSearchRequestParams(Builder b) {
        searchText = b.searchText;
        distance = b.distance;
        limit = b.limit;
        fields = Collections.unmodifiableSet(new LinkedHashSet<>(b.fields));
    }

    public String getSearchText() {
        return searchText;
    }

    public int getDistance() {
        return distance;
    }

    public int getLimit() {
        return limit;
    }

    public Set<String> getFields() {
        return fields;
    }

    public static class Builder {
        private String searchText;
        private int distance;
        private int limit;
        private final Set<String> fields = new LinkedHashSet<>();

        public Builder setSearchText(String searchText) {
            this.searchText = searchText;
            return this;
        }

        public Builder setDistance(int distance) {
            this.distance = distance;
            return this;
        }

        public Builder setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        public Builder addField(String field) {
            fields.add(field);
            return this;
        }

        public PlaceSearchRequestParams build() {
            return new PlaceSearchRequestParams(this);
        }
    }
}
