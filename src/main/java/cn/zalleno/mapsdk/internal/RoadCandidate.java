package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

/** The best projection of a fix onto one road; the lowest score wins. */
public final class RoadCandidate {
    public final RoadSegment segment;
    public final ZallenoLatLng point;
    public final double distance;
    public double score;

    public RoadCandidate(RoadSegment segment, ZallenoLatLng point, double distance, double score) {
        this.segment = segment;
        this.point = point;
        this.distance = distance;
        this.score = score;
    }
}
