/*
 * Converts points between WGS-84 and GCJ-02 with a fixed offset model that is applied only inside
 * a latitude/longitude box. toMapPoint adds the offset once, while gcj02ToWgs84 undoes it by
 * repeated subtraction. Every public conversion first runs check, which throws
 * IllegalArgumentException on NaN, infinite or out-of-range input.
 */
package app.maps.coord;

import app.maps.support.CoordinatePoint;
import app.maps.support.CoordinateSystem;

/**
 * WGS-84 / GCJ-02 datum conversion. Points outside the GCJ-02 model area are not offset.
 */
public final class CoordinateConverter {
    /**
     * Ellipsoid semi-major axis in metres and its eccentricity squared, used by offset to turn
     * metres into degrees.
     */
    static final double AXIS = 6378245.0;
    static final double ECCENTRICITY_SQUARED = 0.00669342162296594323;

    /** A validated WGS-84 point. */
    public static CoordinatePoint toWgs84Point(double latitude, double longitude) {
        check(latitude, longitude);
        return new CoordinatePoint(latitude, longitude, CoordinateSystem.WGS84);
    }

    /** Converts a WGS-84 point to GCJ-02, the datum of the map in GCJ02 mode. */
    public static CoordinatePoint toMapPoint(double latitude, double longitude) {
        check(latitude, longitude);
        // Outside the box the coordinates are kept and only tagged GCJ-02.
        if (!isInsideGcjModel(latitude, longitude)) {
            return new CoordinatePoint(latitude, longitude, CoordinateSystem.GCJ02);
        }
        double[] offset = offset(latitude, longitude);
        return new CoordinatePoint(latitude + offset[0], longitude + offset[1], CoordinateSystem.GCJ02);
    }

    /** Converts a GCJ-02 point back to WGS-84 by refining the inverse offset. */
    public static CoordinatePoint gcj02ToWgs84(double latitude, double longitude) {
        check(latitude, longitude);
        double wgsLatitude = latitude, wgsLongitude = longitude;
        // The box test uses the GCJ-02 input, not the WGS-84 result.
        if (isInsideGcjModel(latitude, longitude)) {
            // Each pass evaluates the offset at the current WGS-84 guess and subtracts it from the
            // input, starting from the GCJ-02 point itself.
            for (int i = 0; i < 4; i++) {
                double[] offset = offset(wgsLatitude, wgsLongitude);
                wgsLatitude = latitude - offset[0];
                wgsLongitude = longitude - offset[1];
            }
        }
        return new CoordinatePoint(wgsLatitude, wgsLongitude, CoordinateSystem.WGS84);
    }

    /** The area (roughly mainland China) where GCJ-02 differs from WGS-84. */
    public static boolean isInsideGcjModel(double latitude, double longitude) {
        return longitude >= 72.004 && longitude <= 137.8347 && latitude >= 0.8293 && latitude <= 55.8271;
    }

    static void check(double latitude, double longitude) {
        if (Double.isNaN(latitude) || Double.isInfinite(latitude) || Double.isNaN(longitude)
                || Double.isInfinite(longitude) || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
            throw new IllegalArgumentException("Invalid coordinate");
        }
    }

    /** GCJ-02 minus WGS-84 at a WGS-84 point, as {dLatitude, dLongitude} in degrees. */
    static double[] offset(double latitude, double longitude) {
        // x and y are degrees from 105°E, 35°N; both sums below are metres until the last two
        // lines scale them.
        double x = longitude - 105.0, y = latitude - 35.0;
        double shared = (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x)) + shared
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x)) + shared
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = Math.toRadians(latitude);
        // 1 - e²·sin²(latitude) sets the meridian and parallel radii of curvature at this
        // latitude.
        double magic = 1 - ECCENTRICITY_SQUARED * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        // Dividing by radius·π/180 (metres per degree) turns the metre offsets into degrees;
        // longitude also uses cos(latitude).
        dLat = dLat * 180.0 / ((AXIS * (1 - ECCENTRICITY_SQUARED)) / (magic * sqrtMagic) * Math.PI);
        dLng = dLng * 180.0 / (AXIS / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{dLat, dLng};
    }
}
