/*
 * Builds a 1001-slot array indexed by distance in meters. Each sampled distance gets
 * RouteUtils.estimateDistanceDuration for a phrase made of the prefix, that distance and fixed
 * text, with routeId as the second argument.
 */
package cn.zalleno.mapsdk.internal;

import java.util.function.Function;

/** Builds the per-distance estimate table for one prefix and route. */
public final class DistanceTableFunction implements Function<String, double[]> {
    public final String prefix;
    public final String routeId;

    public DistanceTableFunction(String prefix, String routeId) {
        this.prefix = prefix;
        this.routeId = routeId;
    }

    @Override
    public final double[] apply(String second) {
        double[] table = new double[1001];
        // Steps are 5 up to 30, 10 up to 500, then 50: 10, 15, 20, 25, 30, 40 … 490, 500, 550 …
        // 1000; all other slots stay 0.
        for (int seconds = 10; seconds <= 1000; seconds += seconds < 25 ? 5 : seconds == 25 ? 5 : seconds < 500 ? 10 : 50) {
            table[seconds] = RouteUtils.estimateDistanceDuration(prefix + "前方" + seconds + "米，左转", routeId);
        }

        return table;
    }
}
