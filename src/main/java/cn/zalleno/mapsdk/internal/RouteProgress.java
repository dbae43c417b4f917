package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;

import java.util.List;

public final class RouteProgress {
    public final ZallenoRoute route;
    public final List segments;
    public final double[] cumulativeDistances;
    /**
     * Starts as NaN, not 0, until a progress distance is assigned.
     */
    public double progressDistance = Double.NaN;
    public double totalDistance;
    public ZallenoLatLng lastLocation;
    public long updatedAtMillis;
    public boolean finished;
    public boolean rerouting;

    public RouteProgress(ZallenoRoute route) {
        this.route = route;
        this.segments = NavigationState.segmentsOf(route);
        // Entry i is the summed haversine distance from the first geometry point to point i, and
        // entry 0 stays 0. Legs of 100 and 150 give {0, 100, 250}. Empty geometry gives an empty
        // array.
        cumulativeDistances = new double[route.getGeometry().size()];
        for (int index = 1; index < cumulativeDistances.length; index++) {
            cumulativeDistances[index] = cumulativeDistances[index - 1]
                    + RouteUtils.haversineDistance(route.getGeometry().get(index - 1), route.getGeometry().get(index));
        }
        finished = false;
        rerouting = false;
    }
}
