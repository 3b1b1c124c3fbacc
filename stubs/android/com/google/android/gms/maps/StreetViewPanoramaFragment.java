/*
 * Stand-in for the Google Maps Android API (not served): a plain map without tiles, only the
 * members the app calls.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows which panorama and camera would be on screen instead of the panorama's pictures.
 */
public class StreetViewPanoramaFragment extends Fragment {

    private StreetViewPanorama panorama;
    private OnStreetViewPanoramaReadyCallback callback;

    public static StreetViewPanoramaFragment newInstance() {
        return new StreetViewPanoramaFragment();
    }

    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        // Only the last callback is kept; the Maps API calls every callback passed in before the
        // panorama is ready.
        this.callback = callback;
        if (panorama != null) {
            callback.onStreetViewPanoramaReady(panorama);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getActivity());
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(600);
        panorama = new StreetViewPanorama(view);
        if (callback != null) {
            callback.onStreetViewPanoramaReady(panorama);
        }
        return view;
    }
}
