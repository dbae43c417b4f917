/*
 * Holds the closure-warning state for the watched route. Cue replaces the warnings, clears request
 * and bumps the counters when a response for the current route arrives.
 */
package app.navigation2;

import app.maps.support.ApiRequest;
import app.maps.support.HttpClient;

import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.SegmentLockTracker;

import org.json.JSONArray;

/** Closure and construction warnings along the active route, queried at most every 20 s. */
public final class ClosureMonitor {
    public final SegmentLockTracker lockTracker = new SegmentLockTracker();
    public final HttpClient scheduler;
    public final NavigationEventListener listener;
    /**
     * Cue compares this by reference and drops responses for any other route.
     */
    public ZallenoRoute route;
    /**
     * The pending query; Cue clears it whenever a response for the current route arrives.
     */
    public ApiRequest request;
    /**
     * Replaced as a whole by each successful response.
     */
    public JSONArray warnings = new JSONArray();
    public long lastQueryAt = -20_000L;
    /**
     * Set to elapsedRealtime by Cue on each successful result.
     */
    public long lastEventsAt = -60_001L;
    public long resultCount;
    public boolean loaded;
    public long lastClosureRetryAt = -20_000L;

    public ClosureMonitor(HttpClient scheduler, NavigationEventListener listener) {
        this.scheduler = scheduler;
        this.listener = listener;
    }
}
