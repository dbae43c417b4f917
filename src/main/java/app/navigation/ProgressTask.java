/*
 * Does one progress step off the main thread from values captured when the task was made. It
 * reuses or replaces the controller's tracker and state depending on whether the route object
 * changed. It feeds the sample through the tracker with an elapsed time and the wall-clock time,
 * then hands a RouteResult back to the controller. Tasks whose version no longer matches
 * navigationVersion do nothing.
 */
package app.navigation;

import android.os.SystemClock;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.NavigationState;
import cn.zalleno.mapsdk.internal.RoadSegmentIndex;

/**
 * Runs on the controller's progress executor with a copy of its fields: feeds the sample to the
 * route's tracker (a new tracker per route object) and posts the result for this version.
 */
public final class ProgressTask implements Runnable {
    public final NavigationController controller;
    public final long version;
    public final ZallenoRoute route;
    public final ZallenoLatLng destination;
    public final boolean routeSet;
    public final Object extra;
    public final RoadSegmentIndex roadIndex;
    public final ZallenoLocationSample sample;
    public final boolean planning;
    public final boolean rerouted;

    public ProgressTask(NavigationController controller, long version, ZallenoRoute route, ZallenoLatLng destination, boolean routeSet,
                        Object extra, RoadSegmentIndex roadIndex, ZallenoLocationSample sample, boolean planning, boolean rerouted) {
        this.controller = controller;
        this.version = version;
        this.route = route;
        this.destination = destination;
        this.routeSet = routeSet;
        this.extra = extra;
        this.roadIndex = roadIndex;
        this.sample = sample;
        this.planning = planning;
        this.rerouted = rerouted;
    }

    @Override
    public void run() {
        NavigationController c = controller;
        // RouteTask increments navigationVersion on a reroute, so tasks queued before it are
        // dropped here, as are tasks with nothing to track.
        if (version != c.navigationVersion || route == null || destination == null) return;
        NavigationTracker tracker = c.tracker;
        // Compared by reference: the same route object keeps its tracker and its start time; any
        // other route object starts a fresh tracker.
        if (tracker == null || tracker.route != route) {
            tracker = new NavigationTracker(route, destination);
            c.tracker = tracker;
            // Elapsed times below count from this reset. For example, a start at 10 000 ms and
            // processing at 12 500 ms gives 2 500.
            c.trackerStartedAt = SystemClock.elapsedRealtime();
        }
        NavigationState state = c.currentState;
        // Same reference rule as the tracker: a new NavigationState is made only when the route
        // object differs.
        if (state == null || state.route != route) {
            state = new NavigationState(route);
            c.currentState = state;
        }
        tracker.roadSnapState = roadIndex;
        long startedAt = c.trackerStartedAt;
        // With no sample, nothing is processed, but a result is still posted, with hasFix false.
        ProgressSnapshot snapshot = sample == null ? null
                : tracker.processSample(sample, SystemClock.elapsedRealtime() - startedAt, System.currentTimeMillis(), planning);
        // Only whether a snapshot was produced is passed on; the snapshot object itself is not
        // part of the result.
        c.postRouteResult(new RouteResult(version, startedAt, tracker, snapshot != null, sample, state, rerouted));
    }
}
