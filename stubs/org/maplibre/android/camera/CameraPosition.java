// Stand-in for MapLibre Android's org.maplibre.android.camera.CameraPosition.
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

public final class CameraPosition {
    public final LatLng target;
    public final double zoom;
    public final double tilt;
    public final double bearing;
    public final double[] padding;

    public CameraPosition(LatLng target, double zoom, double tilt, double bearing, double[] padding) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
        this.padding = padding;
    }

    public static final class Builder {
        private LatLng target;
        private double zoom, tilt, bearing;
        private double[] padding;

        public Builder() {
        }

        public Builder(CameraPosition previous) {
            target = previous.target;
            zoom = previous.zoom;
            tilt = previous.tilt;
            bearing = previous.bearing;
            padding = previous.padding;
        }

        public Builder target(LatLng target) { this.target = target; return this; }
        public Builder zoom(double zoom) { this.zoom = zoom; return this; }
        /**
         * Stores tilt unclamped, while MapLibre's Builder clamps it to its tilt limits.
         */
        public Builder tilt(double tilt) { this.tilt = tilt; return this; }
        /**
         * Stored unwrapped, while MapLibre's Builder wraps bearing into 0 to 360, so 370 gives 10.
         */
        public Builder bearing(double bearing) { this.bearing = bearing; return this; }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing, padding);
        }
    }
}
