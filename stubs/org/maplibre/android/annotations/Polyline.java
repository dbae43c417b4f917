// Stand-in for MapLibre Android's org.maplibre.android.annotations.Polyline.
package org.maplibre.android.annotations;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.geometry.LatLng;

public final class Polyline extends Annotation {
    private final List<LatLng> points;
    private int color;
    /**
     * Final here, while MapLibre's Polyline also has setWidth.
     */
    private final float width;

    Polyline(List<LatLng> points, int color, float width) {
        this.points = new ArrayList<>(points);
        this.color = color;
        this.width = width;
    }

    public List<LatLng> getPoints() { return points; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public float getWidth() { return width; }
}
