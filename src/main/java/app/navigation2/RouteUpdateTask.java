/*
 * Applies a reroute result to the navigation service, but only while the request is still current:
 * navigation active, service not released, the same route object in use and rerouteState still
 * matching requestId. It can reset the reroute backoff, hand new road data to the controller and
 * install a new navigation state. Once past that check, it always ends by publishing state.
 */
package app.navigation2;

import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.BackoffController;
import cn.zalleno.mapsdk.internal.NavigationState;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import java.util.ArrayList;
import java.util.List;

public final class RouteUpdateTask implements Runnable {
    public final NavigationForegroundService service;
    public final ZallenoRoute route;
    public final int requestId;
    public final boolean resetState;
    public final List pendingSteps;
    public final NavigationState routeResult;

    public RouteUpdateTask(NavigationForegroundService service, ZallenoRoute route, int requestId,
                           boolean resetState, ArrayList pendingSteps, NavigationState routeResult) {
        this.service = service;
        this.route = route;
        this.requestId = requestId;
        this.resetState = resetState;
        this.pendingSteps = pendingSteps;
        this.routeResult = routeResult;
    }

        @Override
        public void run() {
            if (!service.navigating || service.released
                    || service.route != route
                    || !service.rerouteState.matchesCode(requestId)) return;
            // resetState returns the backoff to a zero attempt count with rerouting suppressed and
            // no retry pending.
            if (resetState) {
                BackoffController state = service.rerouteState;
                if (state.matchesCode(requestId)) {
                    state.retryPending = false;
                    state.suppressed = true;
                    state.attemptCount = 0;
                }
            }
            // An empty list leaves the controller's road data untouched.
            if (!pendingSteps.isEmpty()) service.controller.setRoadData(pendingSteps);
            // A null routeResult keeps the current navigation state. Otherwise resultRoute and
            // navigationState are replaced together and then applied.
            if (routeResult != null) {
                service.resultRoute = route;
                service.navigationState = routeResult;
                service.applyNavigationState();
            }
            service.publishState();
        }
    }
