package app.map.model;

/**
 * An accuracy circle: center, radius in metres, fill and stroke colors and stroke width.
 */
public final class AccuracyCircleOptions {
    public GeoPoint center;
    public double radius;
    public int fillColor;
    public int strokeColor;
    public float strokeWidth;

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
}
