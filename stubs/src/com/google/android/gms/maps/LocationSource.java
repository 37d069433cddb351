/*
 * Stand-in for the Google Maps LocationSource interface (play-services-maps): a provider of the
 * device position for the my-location layer, written for the app's map screens.
 */
package com.google.android.gms.maps;

import android.location.Location;

/**
 * The map activates its source while the my-location layer is on and a source is set, and
 * deactivates it when either goes away. The source hands each fix to the listener it got.
 */
public interface LocationSource {

    void activate(OnLocationChangedListener listener);

    void deactivate();

    /**
     * Receives the fixes of an activated source.
     */
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
