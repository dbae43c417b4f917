// Stand-in for MapLibre Android's org.maplibre.android.geometry.VisibleRegion.
package org.maplibre.android.geometry;

/**
 * Holds only bounds, while MapLibre's VisibleRegion also has four corner points.
 */
public class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
