package app.navigation;

import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.internal.NavigationState;

/** Result of one progress task: the tracker timeline from a start time, for the main thread. */
public final class RouteResult {
    public final long version, generation;
    public final long startedAtMillis, timestampElapsed, startedAt;
    public final NavigationTracker tracker, timeline;
    public final boolean hasFix;
    public final ZallenoLocationSample sample;
    public final NavigationState state, guide;
    public final boolean routeChanged;

    public RouteResult(long version, long startedAtMillis, NavigationTracker tracker, boolean hasFix, ZallenoLocationSample sample,
                       NavigationState state, boolean routeChanged) {
        this.version = this.generation = version;
        this.startedAtMillis = this.timestampElapsed = this.startedAt = startedAtMillis;
        this.tracker = this.timeline = tracker;
        this.hasFix = hasFix;
        this.sample = sample;
        this.state = this.guide = state;
        this.routeChanged = routeChanged;
    }
}
