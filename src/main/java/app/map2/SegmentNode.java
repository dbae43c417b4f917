package app.map2;

/**
 * One piece of a road in local metres: start point, direction vector and length.
 */
public final class SegmentNode {
    public int road;
    public double x;
    public double y;
    public double dirX;
    public double dirY;
    public double length;
}
