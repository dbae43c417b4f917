package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

/**
 * Immutable record; every field is final and set once in the constructor.
 */
public final class RouteAnchor {
    public final int index;
    public final ZallenoLatLng location;
    public final double distance;

    public RouteAnchor(int index, ZallenoLatLng location, double distance) {
        this.index = index;
        this.location = location;
        this.distance = distance;
    }
}
