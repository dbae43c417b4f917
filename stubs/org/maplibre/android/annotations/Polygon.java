// Stand-in for MapLibre Android's org.maplibre.android.annotations.Polygon.
package org.maplibre.android.annotations;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.geometry.LatLng;

/**
 * No holes or setters, unlike MapLibre's Polygon.
 */
public final class Polygon extends Annotation {
    private final List<LatLng> points;
    private final int fillColor;
    private final int strokeColor;

    Polygon(List<LatLng> points, int fillColor, int strokeColor) {
        this.points = new ArrayList<>(points);
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
    }

    public List<LatLng> getPoints() { return points; }
    public int getFillColor() { return fillColor; }
    public int getStrokeColor() { return strokeColor; }
}
