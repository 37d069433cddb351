/*
 * Stand-in for the Google Maps LatLngBounds value (play-services-maps): a rectangle given by its
 * south-west and north-east corners, written for the app's map screens.
 */
package com.google.android.gms.maps.model;

/**
 * A latitude/longitude rectangle. The app reads the corners of the visible region from here.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // The library throws IllegalArgumentException when the southwest latitude is above the
        // northeast one; this constructor takes the corners unchecked.
        this.southwest = southwest;
        this.northeast = northeast;
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    /**
     * Collects points; the rectangle grows to hold each included point.
     */
    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder() {
        }

        /**
         * Widens the rectangle to hold the point. Longitude grows on the side that needs the
         * smaller step, so points on both sides of the 180th meridian stay close.
         */
        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double longitude = point.longitude;
            if (Double.isNaN(west)) {
                west = longitude;
                east = longitude;
            } else if (!containsLongitude(longitude)) {
                double stepWest = (west - longitude + 360.0) % 360.0;
                double stepEast = (longitude - east + 360.0) % 360.0;
                if (stepWest < stepEast) {
                    west = longitude;
                } else {
                    east = longitude;
                }
            }
            return this;
        }

        private boolean containsLongitude(double longitude) {
            return west <= east
                    ? west <= longitude && longitude <= east
                    : west <= longitude || longitude <= east;
        }
    }
}
