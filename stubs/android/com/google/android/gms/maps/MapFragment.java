/*
 * Stand-in for the Google Maps Android API (not served): a plain map without tiles, only the
 * members the app calls.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Shows the markers of its map as a list of their titles; a tap on one is a tap on the marker.
 */
public class MapFragment extends Fragment {

    private GoogleMap map;
    private OnMapReadyCallback callback;

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Only the last callback is kept; the Maps API calls every callback passed in before the
        // map is ready.
        this.callback = callback;
        if (map != null) {
            callback.onMapReady(map);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout markerList = new LinearLayout(getActivity());
        markerList.setOrientation(LinearLayout.VERTICAL);
        map = new GoogleMap(markerList);
        if (callback != null) {
            callback.onMapReady(map);
        }
        return markerList;
    }
}
