/*
 * Stand-in for the Google Maps Android API (not served): a plain map without tiles, only the
 * members the app calls.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.StreetViewPanoramaCamera;

public class StreetViewPanorama {

    private final TextView view;
    private String panoramaId;
    private StreetViewPanoramaCamera camera;

    StreetViewPanorama(TextView view) {
        this.view = view;
    }

    public void setPosition(String panoId) {
        panoramaId = panoId;
        show();
    }

    public void animateTo(StreetViewPanoramaCamera camera, long duration) {
        // The duration is ignored and the camera is set at once.
        this.camera = camera;
        show();
    }

    public String getPanoramaId() {
        return panoramaId;
    }

    public StreetViewPanoramaCamera getPanoramaCamera() {
        return camera;
    }

    private void show() {
        view.setText("Street View " + panoramaId + (camera == null ? "" : " (" + camera.bearing + ", " + camera.tilt + ")"));
    }
}
