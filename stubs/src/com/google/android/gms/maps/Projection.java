/*
 * Stand-in for the Google Maps Projection (play-services-maps): turns the camera into the map area
 * it shows, written for the app's map screens.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * A plain Web Mercator view of the camera: at zoom z the world is 256 * 2^z dp wide, and the
 * camera target sits in the middle of the map panel. Tilt and bearing are ignored. Before the panel
 * is laid out a 360 x 640 dp screen is assumed.
 */
public final class Projection {
    private static final double TILE_SIZE_DP = 256.0;
    private static final float DEFAULT_WIDTH_DP = 360.0F;
    private static final float DEFAULT_HEIGHT_DP = 640.0F;

    private final float widthPx;
    private final float heightPx;
    private final float density;
    private final double worldSizeDp;
    private final double centreX;
    private final double centreY;

    Projection(CameraPosition camera, View panel) {
        float screenDensity = panel != null ? panel.getResources().getDisplayMetrics().density : 1.0F;
        density = screenDensity > 0 ? screenDensity : 1.0F;
        if (panel != null && panel.getWidth() > 0 && panel.getHeight() > 0) {
            widthPx = panel.getWidth();
            heightPx = panel.getHeight();
        } else {
            widthPx = DEFAULT_WIDTH_DP * density;
            heightPx = DEFAULT_HEIGHT_DP * density;
        }
        worldSizeDp = TILE_SIZE_DP * Math.pow(2.0, camera.zoom);
        centreX = (camera.target.longitude + 180.0) / 360.0;
        centreY = mercatorY(camera.target.latitude);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = pointAt(0, heightPx);
        LatLng nearRight = pointAt(widthPx, heightPx);
        LatLng farLeft = pointAt(0, 0);
        LatLng farRight = pointAt(widthPx, 0);
        double west = farLeft.longitude;
        double east = farRight.longitude;
        if (widthPx / density >= worldSizeDp) {
            // The whole width of the world is on screen.
            west = -180.0;
            east = 179.999999;
        }
        LatLngBounds bounds = new LatLngBounds(new LatLng(nearLeft.latitude, west),
                new LatLng(farLeft.latitude, east));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    /**
     * The map point under the panel pixel (x, y), counted from the panel's top left corner.
     */
    LatLng pointAt(float x, float y) {
        double worldX = centreX + (x - widthPx / 2.0) / density / worldSizeDp;
        double worldY = centreY + (y - heightPx / 2.0) / density / worldSizeDp;
        worldY = Math.max(0.0, Math.min(1.0, worldY));
        double latitude = 90.0 - 360.0 * Math.atan(Math.exp((worldY - 0.5) * 2.0 * Math.PI)) / Math.PI;
        return new LatLng(latitude, worldX * 360.0 - 180.0);
    }

    /**
     * The Mercator y of a latitude, 0 at the top of the world and 1 at the bottom.
     */
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }
}
