package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoRoute;

/** An offline route with its graph cost. */
public final class RouteResult {
    public final ZallenoRoute route;
    public final double cost;

    public RouteResult(ZallenoRoute route, double cost) {
        this.route = route;
        this.cost = cost;
    }
}
