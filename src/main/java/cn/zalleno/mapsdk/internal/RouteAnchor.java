/*
 * Immutable value holding a segment index, a point and a distance in meters, exactly as given to
 * the constructor.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

public final class RouteAnchor {
    public final int segmentIndex;
    public final ZallenoLatLng point;
    public final double distanceMeters;

    public RouteAnchor(int index, ZallenoLatLng location, double distance) {
        this.segmentIndex = index;
        this.point = location;
        this.distanceMeters = distance;
    }
}
