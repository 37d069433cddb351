/*
 * Stand-in for the Google Maps MapsInitializer (play-services-maps), written for the app's map
 * screens. The stand-in map needs no set-up.
 */
package com.google.android.gms.maps;

import android.content.Context;

/**
 * Readies the maps classes before use.
 */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    /**
     * Nothing to ready here. Returns 0, the Play services result code for success.
     */
    public static int initialize(Context context) {
        return 0;
    }
}
