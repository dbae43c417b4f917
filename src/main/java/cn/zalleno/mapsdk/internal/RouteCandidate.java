package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

/** A point projected onto a road edge: offset and length are metres along the edge. */
public final class RouteCandidate {
    public RoadEdge edge;
    public ZallenoLatLng point;
    public int segmentIndex;
    public double offset;
    public double length;
    public double distance;
}
