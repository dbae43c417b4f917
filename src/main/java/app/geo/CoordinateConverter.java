package app.geo;

import java.util.Arrays;

/** Bounding-box maths on {minX, minY, maxX, maxY} arrays. */
public final class CoordinateConverter {
    private CoordinateConverter() {
    }

    public static double area(double[] b) {
        return (b[2] - b[0]) * (b[3] - b[1]);
    }

    public static boolean sameBounds(double[] a, double[] b) {
        return Arrays.equals(a, b);
    }

    /** The cache window around a view: a quarter of its span added on each side. */
    public static double[] expand(double minX, double minY, double maxX, double maxY) {
        double dx = (maxX - minX) * 0.25, dy = (maxY - minY) * 0.25;
        return new double[] { Math.max(-180.0, minX - dx), Math.max(-85.0, minY - dy),
                Math.min(180.0, maxX + dx), Math.min(85.0, maxY + dy) };
    }
}
