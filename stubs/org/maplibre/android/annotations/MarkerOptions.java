// Stand-in for MapLibre Android's org.maplibre.android.annotations.MarkerOptions.
package org.maplibre.android.annotations;

import org.maplibre.android.geometry.LatLng;

public final class MarkerOptions {
    private LatLng position;
    private String title;
    private String snippet;
    private Icon icon;

    public MarkerOptions position(LatLng position) { this.position = position; return this; }
    public MarkerOptions title(String title) { this.title = title; return this; }
    public MarkerOptions snippet(String snippet) { this.snippet = snippet; return this; }
    public MarkerOptions icon(Icon icon) { this.icon = icon; return this; }

    public Marker getMarker() {
        if (position == null) throw new IllegalStateException("Marker position required");
        return new Marker(position, title, snippet, icon);
    }
}
