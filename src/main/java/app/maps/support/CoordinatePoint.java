/*
 * Immutable latitude and longitude tagged with the datum they are in, so callers can tell WGS-84
 * from GCJ-02 results.
 */
package app.maps.support;

/** A coordinate tagged with its datum. */
public final class CoordinatePoint {
    public final double latitude;
    public final double longitude;
    public final CoordinateSystem coordinateSystem;

    public CoordinatePoint(double latitude, double longitude, CoordinateSystem coordinateSystem) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.coordinateSystem = coordinateSystem;
    }
}
