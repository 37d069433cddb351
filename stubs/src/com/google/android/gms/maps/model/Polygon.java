/*
 * Stand-in for the Google Maps Polygon (play-services-maps): a shape placed on the map, written for
 * the app's map screens. It keeps what its options gave it; the stand-in map does not draw it.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A polygon added by GoogleMap.addPolygon. The getters hand out copies.
 */
public final class Polygon {
    private final List<LatLng> points;
    private final List<List<LatLng>> holes = new ArrayList<List<LatLng>>();
    private final float strokeWidth;
    private final int strokeColor;
    private final int fillColor;

    /**
     * Stand-in only: the map makes its polygons with this; the app adds them through
     * GoogleMap.addPolygon.
     */
    public Polygon(PolygonOptions options) {
        this.points = new ArrayList<LatLng>(options.points);
        for (List<LatLng> hole : options.holes) {
            this.holes.add(new ArrayList<LatLng>(hole));
        }
        this.strokeWidth = options.strokeWidth;
        this.strokeColor = options.strokeColor;
        this.fillColor = options.fillColor;
    }

    /**
     * Replaces all holes with copies of the given rings.
     */
    public void setHoles(List<? extends List<LatLng>> holes) {
        this.holes.clear();
        for (List<LatLng> hole : holes) {
            this.holes.add(new ArrayList<LatLng>(hole));
        }
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public List<List<LatLng>> getHoles() {
        List<List<LatLng>> copy = new ArrayList<List<LatLng>>();
        for (List<LatLng> hole : holes) {
            copy.add(new ArrayList<LatLng>(hole));
        }
        return copy;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }
}
