/*
 * Stand-in for the Google Maps CameraUpdate (play-services-maps): a camera move made by
 * CameraUpdateFactory, written for the app's map screens.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A move to a target at a zoom level. {@link GoogleMap#moveCamera(CameraUpdate)} applies it to the
 * map's camera, keeping the camera's tilt and bearing.
 */
public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /**
     * The camera after this move, starting from the given one.
     */
    CameraPosition applyTo(CameraPosition current) {
        return new CameraPosition(target, zoom, current.tilt, current.bearing);
    }
}
