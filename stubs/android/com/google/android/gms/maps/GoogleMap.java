/*
 * Stand-in for the Google Maps Android API (not served): a plain map without tiles, only the
 * members the app calls.
 */
package com.google.android.gms.maps;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    private final LinearLayout markerList;
    private OnMarkerClickListener markerClickListener;
    private LatLng cameraTarget;

    GoogleMap(LinearLayout markerList) {
        this.markerList = markerList;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        TextView markerView = new TextView(markerList.getContext());
        markerView.setText(options.getTitle());
        markerView.setPadding(24, 24, 24, 24);
        markerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener != null) {
                    // The return value is ignored; in the Maps API, false also lets the map center
                    // on the marker and open its info window.
                    markerClickListener.onMarkerClick(marker);
                }
            }
        });
        markerList.addView(markerView);
        return marker;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}
