/*
 * Stand-in for the Google Maps CameraPosition value (play-services-maps): where the camera looks
 * and how close, written for the app's map screens.
 */
package com.google.android.gms.maps.model;

/**
 * The camera of a map: its target, zoom level, tilt and bearing. The app reads the target.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        // The library throws for a null target or a tilt outside 0–90; this doesn't.
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt
                + ", bearing=" + bearing + "}";
    }
}
