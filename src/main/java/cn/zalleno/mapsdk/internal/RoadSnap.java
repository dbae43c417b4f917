package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

/** A fix snapped to the road index; unsnapped is roadId -1, distance NaN, snapped false. */
public final class RoadSnap {
    public final ZallenoLatLng location;
    public final long roadId;
    public final double distanceMeters;
    public final double margin;
    public final boolean snapped;

    public RoadSnap(ZallenoLatLng location, long roadId, double distanceMeters, double margin, boolean snapped) {
        this.location = location;
        this.roadId = roadId;
        this.distanceMeters = distanceMeters;
        this.margin = margin;
        this.snapped = snapped;
    }
}
