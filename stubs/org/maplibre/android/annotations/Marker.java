// Stand-in for MapLibre Android's org.maplibre.android.annotations.Marker.
package org.maplibre.android.annotations;

import org.maplibre.android.geometry.LatLng;

public class Marker extends Annotation {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final Icon icon;

    Marker(LatLng position, String title, String snippet, Icon icon) {
        this.position = position;
        this.title = title;
        this.snippet = snippet;
        this.icon = icon;
    }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public Icon getIcon() { return icon; }
}
