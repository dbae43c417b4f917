/*
 * One straight piece of a road between two consecutive points. Its bearing from start to end is
 * computed once, at construction. RoadSegmentIndex builds these and files them by grid cell.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoad;

public final class RoadSegment {
    public final ZallenoRoad road;
    public final ZallenoLatLng endPoint;
    public final ZallenoLatLng startPoint;
    public final double bearing;

    public RoadSegment(ZallenoRoad zallenoRoad, ZallenoLatLng startLatLng, ZallenoLatLng endLatLng) {
        this.road = zallenoRoad;
        this.startPoint = startLatLng;
        this.endPoint = endLatLng;
        this.bearing = RouteUtils.bearing(startLatLng, endLatLng);
    }
}
