package app.navigation;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;

/**
 * Plans a route on the planning executor, then posts itself to the main thread, where the result
 * is applied only if no newer request replaced this one. A bypassing request (a reroute during
 * navigation) swaps the route in place; a plain one installs the route for a later start.
 */
public final class RouteTask implements Runnable {
    public final NavigationController controller;
    public final NavigationCallback provider;
    public final ZallenoLatLng start, end;
    public final Float heading;
    public final boolean usePredictedEnd;
    public final int priority;
    public final long version;
    public final boolean bypassStaleGuard;
    public ZallenoRoute result;
    public Exception failure;
    public boolean planned;

    public RouteTask(NavigationController controller, NavigationCallback provider, ZallenoLatLng start, ZallenoLatLng end, Float heading,
                     boolean usePredictedEnd, int priority, long version, boolean bypassStaleGuard) {
        this.controller = controller;
        this.provider = provider;
        this.start = start;
        this.end = end;
        this.heading = heading;
        this.usePredictedEnd = usePredictedEnd;
        this.priority = priority;
        this.version = version;
        this.bypassStaleGuard = bypassStaleGuard;
    }

    @Override
    public void run() {
        NavigationController c = controller;
        if (!planned) {
            try {
                result = provider.planRoute(start, end, heading);
                NavigationTracker.validateRoute(result, end);
            } catch (Exception e) {
                failure = e;
            }
            planned = true;
            if (!Thread.currentThread().isInterrupted()) c.mainHandler.post(this);
            return;
        }
        if (c.destroyed || version != c.routeVersion) return;
        c.mainHandler.removeCallbacks(c.timeoutTask);
        c.planningInProgress = false;
        c.planningTask = null;
        if (failure != null) {
            c.listener.onRerouteFailed(failure.getMessage() == null ? failure.toString() : failure.getMessage());
            return;
        }
        c.route = result;
        c.lastPosition = end;
        c.roadClosed = false;
        c.guideState = null;
        c.nextState = null;
        if (bypassStaleGuard && c.navigating) {
            ++c.navigationVersion;
            c.rerouted = true;
            c.routeSet = false;
            c.voiceGuidance.resetState();
            c.scheduleProgressUpdate();
        }
        c.listener.onRouteChanged(result);
    }
}
