package app.geo;

import java.util.Arrays;

/** Bounding-box maths on {minX, minY, maxX, maxY} arrays. */
public final class CoordinateConverter {
    private CoordinateConverter() {
    }

    /** Area shared by a and b, 0 when they are disjoint or a is null. */
    public static double overlapArea(double[] a, double[] b) {
        if (a == null) return 0.0;
        double width = Math.max(0.0, Math.min(a[2], b[2]) - Math.max(a[0], b[0]));
        return Math.max(0.0, Math.min(a[3], b[3]) - Math.max(a[1], b[1])) * width;
    }

    public static double area(double[] b) {
        return (b[2] - b[0]) * (b[3] - b[1]);
    }

    /** True when outer is non-null and contains inner. */
    public static boolean contains(double[] outer, double[] inner) {
        return outer != null && outer[0] <= inner[0] && outer[1] <= inner[1] && outer[2] >= inner[2] && outer[3] >= inner[3];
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
