/*
 * Stand-in for the Google Maps CameraUpdateFactory (play-services-maps): makes camera moves,
 * written for the app's map screens.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Makes {@link CameraUpdate}s for {@link GoogleMap#moveCamera(CameraUpdate)}.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * A move that centres the camera on the point at the zoom level. The map clamps the zoom to its
     * own range when the move is applied.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        // Only newLatLngZoom exists here; the library also has newLatLng, zoomTo and
        // newLatLngBounds.
        return new CameraUpdate(latLng, zoom);
    }
}
