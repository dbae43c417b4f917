/*
 * Immutable latitude/longitude pair in that constructor order. There are no range checks, so any
 * double, including NaN, is stored.
 */
package cn.zalleno.mapsdk.api;

public final class ZallenoLatLng {
    private final double latitude;
    private final double longitude;

    public ZallenoLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }
}
