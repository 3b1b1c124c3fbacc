/*
 * Stand-in for the Google Maps Android API (not served): a plain map without tiles, only the
 * members the app calls.
 */
package com.google.android.gms.maps.model;

/**
 * Stores both values as given, while the Maps class clamps latitude and wraps longitude.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
