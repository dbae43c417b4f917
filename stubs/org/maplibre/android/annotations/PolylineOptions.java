// Stand-in for MapLibre Android's org.maplibre.android.annotations.PolylineOptions.
package org.maplibre.android.annotations;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.geometry.LatLng;

public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int color = 0xff000000;
    private float width = 1;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) this.points.add(point);
        return this;
    }

    public PolylineOptions color(int color) { this.color = color; return this; }
    public PolylineOptions width(float width) { this.width = width; return this; }

    public Polyline getPolyline() {
        return new Polyline(points, color, width);
    }
}
