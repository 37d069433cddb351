/*
 * Stand-in for the Google Maps renderer (play-services-maps, the GoogleMap that
 * SupportMapFragment.getMap() returns): keeps what the app gives it so the app's code paths run;
 * it draws a plain panel.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a {@link SupportMapFragment}. It keeps the camera, the markers and polygons, the
 * listeners, the my-location flag with its {@link LocationSource}, and the padding.
 * <p>
 * Camera moves apply at once; the camera-change listener hears of them from the main looper, after
 * the calling code has returned, as from a map that reports once it has drawn. Nothing is drawn on
 * the panel but the info window of the selected marker. A tap on the panel is a map click at the
 * point under the finger, and a drag pans the camera.
 */
public final class GoogleMap {

    /** The zoom range of the stand-in; camera moves are clamped to it. */
    private static final float MIN_ZOOM = 2.0F;
    private static final float MAX_ZOOM = 21.0F;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polygon> polygons = new ArrayList<Polygon>();
    private int nextMarkerId = 0;

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private boolean cameraChangePending = false;

    private OnCameraChangeListener onCameraChangeListener;
    private OnMapClickListener onMapClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    private boolean myLocationEnabled = false;
    private LocationSource locationSource;
    // the source that was activated and not yet deactivated
    private LocationSource activeLocationSource;
    private Location myLocation;
    private final LocationSource.OnLocationChangedListener myLocationListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
        }
    };

    // left, top, right, bottom, in pixels
    private final int[] padding = new int[4];

    private FrameLayout panel;
    private Marker infoWindowMarker;
    private View infoWindowView;
    // set while the adapter builds a window, so that a redraw asked for from inside is skipped
    private boolean buildingInfoWindow = false;

    GoogleMap() {
    }

    /**
     * Turns the my-location layer on or off. While it is on and a source is set, the source is
     * active.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateLocationSource();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * The last fix that the active location source handed to the map, or null.
     */
    public Location getMyLocation() {
        return myLocation;
    }

    /**
     * Sets the source of the my-location layer; null drops it. A source that was active is
     * deactivated first.
     */
    public void setLocationSource(LocationSource source) {
        locationSource = source;
        updateLocationSource();
    }

    /**
     * The padding is only stored; the library shifts the camera centre and its controls by it, but
     * nothing here reads it.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public float getMaxZoomLevel() {
        // Fixed at 21 here; the library's maximum depends on the map type and the area shown.
        return MAX_ZOOM;
    }

    /**
     * Applies the move to the camera at once; the camera-change listener hears of it from the main
     * looper.
     */
    public void moveCamera(CameraUpdate update) {
        setCamera(update.applyTo(cameraPosition));
    }

    /**
     * The screen view of the current camera.
     */
    public Projection getProjection() {
        return new Projection(cameraPosition, panel);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygons.add(polygon);
        return polygon;
    }

    /**
     * Removes every marker and polygon, and closes the info window.
     */
    public void clear() {
        setStandInInfoWindowMarker(null);
        markers.clear();
        polygons.clear();
    }

    /**
     * Stand-in only: the markers on the map, in the order they were added (a copy).
     */
    public List<Marker> getStandInMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /**
     * Stand-in only: the polygons on the map, in the order they were added (a copy).
     */
    public List<Polygon> getStandInPolygons() {
        return new ArrayList<Polygon>(polygons);
    }

    /**
     * Stand-in only: the marker whose info window is open, or null. {@link Marker} reads it.
     */
    public Marker getStandInInfoWindowMarker() {
        return infoWindowMarker;
    }

    /**
     * Stand-in only: opens the info window of the marker (null closes it); {@link Marker} calls
     * this. The InfoWindowAdapter, if set, is asked for the window (getInfoWindow, then
     * getInfoContents); without one, or when both give null, a window shows the title and snippet.
     * A marker with neither adapter nor title gets no window. A marker not on this map is ignored.
     * Tapping the window calls the info-window-click listener.
     */
    public void setStandInInfoWindowMarker(Marker marker) {
        if (buildingInfoWindow || (marker != null && !markers.contains(marker))) {
            return;
        }
        removeInfoWindowView();
        infoWindowMarker = marker;
        if (marker == null) {
            return;
        }
        View window = null;
        boolean framed = false;
        if (infoWindowAdapter != null) {
            buildingInfoWindow = true;
            try {
                window = infoWindowAdapter.getInfoWindow(marker);
                if (window == null) {
                    window = infoWindowAdapter.getInfoContents(marker);
                    framed = window != null;
                }
            } finally {
                buildingInfoWindow = false;
            }
        } else if (marker.getTitle() == null) {
            infoWindowMarker = null;
            return;
        }
        if (panel == null) {
            return;
        }
        if (window == null) {
            window = defaultInfoContents(marker);
            framed = true;
        }
        showInfoWindowView(marker, window, framed);
    }

    /**
     * Called by the fragment when its panel is made (and with null when the panel goes away).
     */
    void attachPanel(FrameLayout newPanel) {
        removeInfoWindowView();
        if (panel != null) {
            panel.setOnTouchListener(null);
        }
        panel = newPanel;
        if (panel != null) {
            panel.setOnTouchListener(new PanelTouchListener(panel.getContext()));
        }
    }

    private void setCamera(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        cameraPosition = new CameraPosition(position.target, zoom, position.tilt, position.bearing);
        if (!cameraChangePending) {
            cameraChangePending = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    cameraChangePending = false;
                    if (onCameraChangeListener != null) {
                        onCameraChangeListener.onCameraChange(cameraPosition);
                    }
                }
            });
        }
    }

    private void updateLocationSource() {
        // With no source set nothing feeds the layer and getMyLocation stays null, whereas the
        // library then falls back to its own location provider.
        boolean wanted = myLocationEnabled && locationSource != null;
        if (activeLocationSource != null && (!wanted || activeLocationSource != locationSource)) {
            LocationSource previous = activeLocationSource;
            activeLocationSource = null;
            previous.deactivate();
        }
        if (wanted && activeLocationSource == null) {
            activeLocationSource = locationSource;
            activeLocationSource.activate(myLocationListener);
        }
    }

    private void mapClicked(LatLng point) {
        setStandInInfoWindowMarker(null);
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    private View defaultInfoContents(Marker marker) {
        TextView text = new TextView(panel.getContext());
        text.setTextColor(Color.BLACK);
        text.setText(marker.getSnippet() != null
                ? marker.getTitle() + "\n" + marker.getSnippet()
                : marker.getTitle());
        return text;
    }

    private void showInfoWindowView(final Marker marker, View window, boolean framed) {
        if (window.getParent() instanceof ViewGroup) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        FrameLayout holder = new FrameLayout(panel.getContext());
        if (framed) {
            int pad = Math.round(8 * panel.getResources().getDisplayMetrics().density);
            holder.setBackgroundColor(Color.WHITE);
            holder.setPadding(pad, pad, pad, pad);
        }
        holder.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onInfoWindowClickListener != null) {
                    onInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        // The window is a live view centred in the panel; the library draws a snapshot image of it
        // above the marker, so its buttons cannot be tapped and later changes show only when the
        // window is reopened.
        panel.addView(holder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        infoWindowView = holder;
    }

    private void removeInfoWindowView() {
        if (infoWindowView != null && panel != null) {
            panel.removeView(infoWindowView);
        }
        infoWindowView = null;
    }

    /**
     * A tap is a map click at the tapped point; a drag past the touch slop pans the camera.
     */
    private final class PanelTouchListener implements View.OnTouchListener {
        private final int touchSlop;
        private float downX, downY, lastX, lastY;
        private boolean dragging;

        PanelTouchListener(Context context) {
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            // Handles one finger only: there is no pinch or double-tap zoom, rotation or tilt,
            // which the library's map gestures give.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = x;
                    downY = lastY = y;
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
                        dragging = true;
                    }
                    if (dragging) {
                        // the point that was under the finger follows it
                        LatLng target = getProjection().pointAt(v.getWidth() / 2.0F + lastX - x, v.getHeight() / 2.0F + lastY - y);
                        // Pans with no fling when the finger lifts, unlike the library's map.
                        setCamera(new CameraPosition(target, cameraPosition.zoom, cameraPosition.tilt, cameraPosition.bearing));
                        lastX = x;
                        lastY = y;
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!dragging) {
                        // Every tap is a map click, even one on a marker; the library would select
                        // the marker, open its info window and tell its OnMarkerClickListener.
                        mapClicked(getProjection().pointAt(x, y));
                    }
                    return true;
                default:
                    return true;
            }
        }
    }

    /**
     * Hears of camera moves, once the move is done.
     */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /**
     * Hears of taps on the map (not on a marker or an info window).
     */
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    /**
     * Hears of taps on an open info window.
     */
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /**
     * Supplies info window views. getInfoWindow gives the whole window; when it gives null,
     * getInfoContents gives what goes inside a default frame; when both give null, the default
     * window is used.
     */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
