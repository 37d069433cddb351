/*
 * Stand-in for the Google Maps MarkerOptions (play-services-maps): what a new marker looks like,
 * written for the app's map screens.
 */
package com.google.android.gms.maps.model;

/**
 * Collects a marker's position, title, snippet, visibility and icon. Each setter returns this
 * object, so calls can be chained. The map copies the values when the marker is added.
 */
public final class MarkerOptions {
    LatLng position;
    String title;
    String snippet;
    boolean visible = true;
    BitmapDescriptor icon;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
