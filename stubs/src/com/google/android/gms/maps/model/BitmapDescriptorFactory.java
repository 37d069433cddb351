/*
 * Stand-in for the Google Maps BitmapDescriptorFactory (play-services-maps): makes marker images,
 * written for the app's map screens.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Makes {@link BitmapDescriptor}s for marker icons.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * Wraps the bitmap as it is; the caller keeps ownership of it.
     */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
