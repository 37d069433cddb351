/*
 * Stand-in for the Google Maps BitmapDescriptor (play-services-maps): the image of a marker,
 * written for the app's map screens. The stand-in map draws no markers; it only keeps it.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Holds the bitmap a marker was given. Made by {@link BitmapDescriptorFactory}.
 */
public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
