/*
 * Stand-in for the Google Maps Marker (play-services-maps): a pin placed on the map, written for
 * the app's map screens. It keeps what its options gave it; the stand-in map does not draw it.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * A marker added by {@link GoogleMap#addMarker(MarkerOptions)}. Its info window is kept by the
 * map, which asks the map's InfoWindowAdapter for the window's view.
 */
public final class Marker {
    private final GoogleMap map;
    private final String id;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final boolean visible;
    private final BitmapDescriptor icon;

    /**
     * Stand-in only: the map makes its markers with this; the app adds them through
     * {@link GoogleMap#addMarker(MarkerOptions)}.
     */
    public Marker(GoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.visible = options.visible;
        this.icon = options.icon;
    }

    /**
     * The map-unique id of this marker, for example "m0".
     */
    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Shows this marker's info window, closing any other one on the same map.
     */
    public void showInfoWindow() {
        map.setStandInInfoWindowMarker(this);
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) {
            map.setStandInInfoWindowMarker(null);
        }
    }

    public boolean isInfoWindowShown() {
        return map.getStandInInfoWindowMarker() == this;
    }

    @Override
    public String toString() {
        return "Marker{id=" + id + ", position=" + position + ", title=" + title + "}";
    }
}
