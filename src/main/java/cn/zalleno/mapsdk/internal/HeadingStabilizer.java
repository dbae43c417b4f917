package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

import java.util.List;

/**
 * Follow-camera heading state kept by the navigation screen and advanced by TaskDispatcher kind 2:
 * the route-ahead target heading, the heading in use and a candidate that must persist before it
 * replaces it. NaN headings mean none yet.
 */
public final class HeadingStabilizer {
    public List<ZallenoLatLng> geometry;
    public long computedAt;
    public double targetHeading;
    public double currentHeading;
    public double candidateHeading;
    public long candidateSince;
}
