// Stand-in for MapLibre Android's org.maplibre.android.annotations.MarkerOptions.
package org.maplibre.android.annotations;

import org.maplibre.android.geometry.LatLng;

public final class MarkerOptions {
    private LatLng position;
    private Icon icon;

    public MarkerOptions position(LatLng position) { this.position = position; return this; }
    /**
     * Title and snippet are discarded, unlike MapLibre, which stores them.
     */
    public MarkerOptions title(String title) { return this; }
    public MarkerOptions snippet(String snippet) { return this; }
    public MarkerOptions icon(Icon icon) { this.icon = icon; return this; }

    public Marker getMarker() {
        if (position == null) throw new IllegalStateException("Marker position required");
        return new Marker(position, icon);
    }
}
