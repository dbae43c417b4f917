// Stand-in for MapLibre Android's org.maplibre.android.annotations.Marker.
package org.maplibre.android.annotations;

import org.maplibre.android.geometry.LatLng;

/**
 * No title, snippet or setPosition, unlike MapLibre's Marker.
 */
public class Marker extends Annotation {
    private final LatLng position;
    private final Icon icon;

    Marker(LatLng position, Icon icon) {
        this.position = position;
        this.icon = icon;
    }

    public LatLng getPosition() { return position; }
    public Icon getIcon() { return icon; }
}
