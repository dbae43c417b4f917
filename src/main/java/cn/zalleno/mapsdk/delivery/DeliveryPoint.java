/*
 * Holds a validated WGS84 latitude and longitude and converts coordinates from other systems into
 * that form. fromCoordinate keeps WGS84 input unchanged, converts BD09 input to GCJ02 with its own
 * formula, and then passes any non-WGS84 point through CoordinateConverter.gcj02ToWgs84; fromGcj02
 * enters that same path. Every factory ends in the private constructor, so no instance holds a
 * non-finite or out-of-range value.
 */
package cn.zalleno.mapsdk.delivery;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

import app.maps.support.CoordinateSystem;
import app.maps.support.CoordinatePoint;

import app.maps.coord.CoordinateConverter;

import java.util.Objects;

import java.io.Serializable;

/** Immutable WGS84 point used by delivery-platform inputs. */
public final class DeliveryPoint implements Serializable {
    private static final long serialVersionUID = 1L;

    public static DeliveryPoint fromCoordinate(CoordinatePoint source) {
        Objects.requireNonNull(source, "source");
        CoordinatePoint wgs = source;
        // Systems other than WGS84 and BD09 are treated as GCJ02 and go straight to gcj02ToWgs84,
        // without this method's region check.
        if (source.coordinateSystem != CoordinateSystem.WGS84) {
            CoordinatePoint gcj = source;
            if (source.coordinateSystem == CoordinateSystem.BD09) {
                double latitude = source.latitude;
                double longitude = source.longitude;
                // BD09 input is range-checked before conversion; latitude 91 or a NaN longitude,
                // for example, is rejected here instead of producing a meaningless GCJ02 point.
                if (Double.isInfinite(latitude) || Double.isNaN(latitude) ||
                        Double.isInfinite(longitude) || Double.isNaN(longitude) ||
                        Math.abs(latitude) > 90d || Math.abs(longitude) > 180d) {
                    throw new IllegalArgumentException("INVALID_COORDINATE: finite latitude/longitude required");
                }
                // BD09 to GCJ02.
                double x = longitude - 0.0065;
                double y = latitude - 0.006;
                // Shifts the point by fixed offsets, takes its polar radius z and angle theta with
                // small sine and cosine corrections, and projects back to get the GCJ02 latitude
                // and longitude.
                double z = Math.hypot(x, y) - Math.sin(y * 52.35987755982988) * 2e-05;
                double theta = Math.atan2(y, x) - Math.cos(x * 52.35987755982988) * 3e-06;
                double gcjLatitude = Math.sin(theta) * z;
                double gcjLongitude = Math.cos(theta) * z;
                // A converted point outside the GCJ model is rejected with a message asking the
                // caller to check the source coordinate system.
                if (!CoordinateConverter.isInsideGcjModel(gcjLatitude, gcjLongitude)) {
                    throw new IllegalArgumentException("COORDINATE_REGION: outside GCJ conversion model; verify the original coordinate system");
                }
                gcj = new CoordinatePoint(gcjLatitude, gcjLongitude, CoordinateSystem.GCJ02);
            }
            wgs = CoordinateConverter.gcj02ToWgs84(gcj.latitude, gcj.longitude);
        }
        return wgs84(wgs.latitude, wgs.longitude);
    }

    public static DeliveryPoint fromGcj02(double latitude, double longitude) {
        return fromCoordinate(new CoordinatePoint(latitude, longitude, CoordinateSystem.GCJ02));
    }

    public static DeliveryPoint wgs84(double latitude, double longitude) {
        return new DeliveryPoint(latitude, longitude);
    }

    public final double latitude;
    public final double longitude;

    private DeliveryPoint(double latitude, double longitude) {
        // The bounds are inclusive: latitude exactly 90 or longitude exactly -180 passes, while
        // 90.0001, any infinity or NaN throws.
        if (Double.isInfinite(latitude) || Double.isNaN(latitude) ||
                Double.isInfinite(longitude) || Double.isNaN(longitude) ||
                Math.abs(latitude) > 90d || Math.abs(longitude) > 180d) {
            throw new IllegalArgumentException("Invalid WGS84 coordinate");
        }
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Always WGS84, because every factory converts to that system before construction.
     */
    public String getCoordinateSystem() {
        return "WGS84";
    }

    public ZallenoLatLng toLatLng() {
        return new ZallenoLatLng(latitude, longitude);
    }
}
