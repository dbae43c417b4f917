/*
 * Holds matching state for one route: its normalized steps, running distance along its geometry,
 * and mutable fields for the latest match, the expected distance (NaN until set) and whether
 * matching began and the start was reached.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;

import java.util.List;

public final class RouteProgress {
    public final ZallenoRoute route;
    public final List steps;
    public final double[] cumulativeMeters;
    public double expectedDistance = Double.NaN;
    public double matchedDistance;
    public ZallenoLatLng lastMatchLocation;
    public long lastMatchMillis;
    public boolean initialized;
    public boolean startReached;

    public RouteProgress(ZallenoRoute route) {
        this.route = route;
        this.steps = NavigationState.normalizeSteps(route);
        cumulativeMeters = new double[route.getGeometry().size()];
        // cumulativeMeters[i] is the haversine length from the first vertex to vertex i: legs of
        // 100 m and 50 m give 0, 100, 150, and empty geometry gives an empty array.
        for (int index = 1; index < cumulativeMeters.length; index++) {
            cumulativeMeters[index] = cumulativeMeters[index - 1]
                    + RouteUtils.haversineDistance(route.getGeometry().get(index - 1), route.getGeometry().get(index));
        }
        initialized = false;
        startReached = false;
    }
}
