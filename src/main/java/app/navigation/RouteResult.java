/*
 * Carries one progress task's outcome back to the controller: its version, tracker, state and
 * sample. It also carries the flags from ProgressTask. All fields are final.
 */
package app.navigation;

import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.internal.NavigationState;

/** Result of one progress task: the tracker timeline from a start time, for the main thread. */
public final class RouteResult {
    public final long version;
    /**
     * The SystemClock.elapsedRealtime() value at which the tracker started, not a wall-clock time.
     */
    public final long startedAtMillis;
    public final NavigationTracker tracker;
    /**
     * True when the tracker returned a snapshot for the sample.
     */
    public final boolean hasFix;
    public final ZallenoLocationSample sample;
    public final NavigationState state;
    /**
     * Comes from the task's rerouted flag.
     */
    public final boolean routeChanged;

    public RouteResult(long version, long startedAtMillis, NavigationTracker tracker, boolean hasFix, ZallenoLocationSample sample,
                       NavigationState state, boolean routeChanged) {
        this.version = version;
        this.startedAtMillis = startedAtMillis;
        this.tracker = tracker;
        this.hasFix = hasFix;
        this.sample = sample;
        this.state = state;
        this.routeChanged = routeChanged;
    }
}
