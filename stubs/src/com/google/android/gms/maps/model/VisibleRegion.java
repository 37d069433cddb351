/*
 * Stand-in for the Google Maps VisibleRegion (play-services-maps): the corners of the area the
 * camera shows, written for the app's map screens.
 */
package com.google.android.gms.maps.model;

/**
 * The four screen corners as map points ("near" is the bottom edge, "far" the top edge) and the
 * rectangle that holds them.
 */
public final class VisibleRegion {
    public final LatLng nearLeft;
    public final LatLng nearRight;
    public final LatLng farLeft;
    public final LatLng farRight;
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight,
            LatLngBounds latLngBounds) {
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
        this.farLeft = farLeft;
        this.farRight = farRight;
        this.latLngBounds = latLngBounds;
    }

    @Override
    public String toString() {
        return "VisibleRegion{latLngBounds=" + latLngBounds + "}";
    }
}
