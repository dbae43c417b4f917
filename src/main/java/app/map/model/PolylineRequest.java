package app.map.model;

import java.util.ArrayList;

/**
 * A polyline to draw: its points, color and width.
 */
public final class PolylineRequest {
    public ArrayList<GeoPoint> points = new ArrayList<>();
    public int color;
    public float width;

    public void setPoints(ArrayList<GeoPoint> points) {
        this.points = new ArrayList<>(points);
    }

    public void width(float width) {
        this.width = width;
    }
}
