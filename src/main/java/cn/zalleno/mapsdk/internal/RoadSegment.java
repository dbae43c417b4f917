package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoad;

public final class RoadSegment {
    public final ZallenoRoad road;
    public final ZallenoLatLng endPoint;
    public final ZallenoLatLng startPoint;
    public final double lengthMeters;

    /**
     * Joins two consecutive points of one road, kept in the road's own order.
     */
    public RoadSegment(ZallenoRoad zallenoRoad, ZallenoLatLng startLatLng, ZallenoLatLng endLatLng) {
        this.road = zallenoRoad;
        this.startPoint = startLatLng;
        this.endPoint = endLatLng;
        this.lengthMeters = RouteUtils.bearing(startLatLng, endLatLng);
    }
}
