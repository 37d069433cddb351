/*
 * Stand-in for the Google Maps SupportMapFragment (play-services-maps, the version with getMap()):
 * a support-library fragment holding the stand-in map; its view is a plain coloured panel.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds one {@link GoogleMap}, made with the fragment, so {@link #getMap()} answers as soon as the
 * fragment exists. The view is a panel in a solid light colour; the map shows its info windows on
 * it and takes its taps and drags.
 */
public class SupportMapFragment extends Fragment {
    private static final int PANEL_COLOUR = 0xFFE8E4DA;

    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    /**
     * The map of this fragment; never null.
     */
    public final GoogleMap getMap() {
        // The library's getMap() returns null until the view is created or without Play services;
        // this one never does.
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout panel = new FrameLayout(inflater.getContext());
        panel.setBackgroundColor(PANEL_COLOUR);
        map.attachPanel(panel);
        return panel;
    }

    @Override
    public void onDestroyView() {
        map.attachPanel(null);
        super.onDestroyView();
    }
}
