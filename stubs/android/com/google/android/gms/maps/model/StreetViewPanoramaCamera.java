/*
 * Stand-in for the Google Maps Android API (not served): a plain map without tiles, only the
 * members the app calls.
 */
package com.google.android.gms.maps.model;

public class StreetViewPanoramaCamera {
    public final float bearing;
    public final float tilt;

    /**
     * Drops zoom and skips checks; the real class keeps zoom and bounds tilt.
     */
    public StreetViewPanoramaCamera(float zoom, float tilt, float bearing) {
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static final class Builder {
        private float bearing;
        private float tilt;

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public Builder tilt(float tilt) {
            this.tilt = tilt;
            return this;
        }

        public StreetViewPanoramaCamera build() {
            return new StreetViewPanoramaCamera(0, tilt, bearing);
        }
    }
}
