/*
 * Holds a route snapshot and leg index for the service. Each progress report is handed to the main
 * thread by posting a ThrottledRefreshTask with the remaining distance and the last reported point
 * index.
 */
package app.navigation2;

import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

public final class RouteReporter {
    public final NavigationForegroundService service;
    public final ZallenoRoute route;
    public final int legIndex;

    public RouteReporter(NavigationForegroundService service, ZallenoRoute broadcastRouteSnapshot,
            int completedLegCount) {
        this.service = service;
        route = broadcastRouteSnapshot;
        legIndex = completedLegCount;
    }
    public final void notifyProgress(int remainingDistanceMeters, int lastReportPointIndex) {
        NavigationForegroundService instance = this.service;
        instance.mainHandler.post(new ThrottledRefreshTask(instance, route, legIndex, remainingDistanceMeters, lastReportPointIndex));
    }
}
