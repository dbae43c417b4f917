// Stand-in for MapLibre Android's org.maplibre.android.annotations.PolygonOptions.
package org.maplibre.android.annotations;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.geometry.LatLng;

public final class PolygonOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int fillColor = 0xff000000;
    private int strokeColor = 0xff000000;

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) this.points.add(point);
        return this;
    }

    public PolygonOptions fillColor(int color) { fillColor = color; return this; }
    public PolygonOptions strokeColor(int color) { strokeColor = color; return this; }

    public Polygon getPolygon() {
        return new Polygon(points, fillColor, strokeColor);
    }
}
