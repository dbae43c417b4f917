/*
 * Applies a merged viewport result posted to mainHandler by ViewportFetchTask, after checking that
 * the result is still current. A stale epoch or a closed map ends the task, and a dataset version
 * that has moved past the result's version schedules a refresh instead. A result for the current
 * overlay and generation updates metadata, may post a delayed offline fetch, and is handed to the
 * map view's applyFilter. That happens at once when animate is set, otherwise only if the result
 * may replace the pending snapshot. A refresh is also scheduled when the result is not accepted or
 * the map is dirty.
 */
package app.mapdata;

import android.os.Handler;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import app.geo.CoordinateConverter;
import app.map.MapContainerView;
import app.routing.RouteEngine;

public final class ViewportApplyTask implements Runnable {
    public final OfflineRoadCache map;
    public final long token;
    public final long version;
    public final DetailCorridor listener;
    public final long sequence;
    public final int zoom;
    public final double[] bounds;
    public final JSONObject response;
    public final double threshold;
    public final double[] target;
    public final boolean animate;
    public final JSONObject fallback;

    public ViewportApplyTask(OfflineRoadCache map, long token, long version, DetailCorridor listener, long sequence, int zoom, double[] bounds, JSONObject response, double threshold, double[] target, boolean animate, JSONObject fallback) {
        this.map = map;
        this.token = token;
        this.version = version;
        this.listener = listener;
        this.sequence = sequence;
        this.zoom = zoom;
        this.bounds = bounds;
        this.response = response;
        this.threshold = threshold;
        this.target = target;
        this.animate = animate;
        this.fallback = fallback;
    }

    @Override
    public final void run() {
        OfflineRoadCache map = this.map;
        if (this.token == map.epoch && map.active) {
            if (map.closed) {
                return;
            }
            map.refreshing = false;
            String version = map.versionOverride;
            if (version.isEmpty()) {
                version = map.currentVersion;
            }
            TileCache tileCache = map.tileStore;
            // For example, if the store now holds version 8 for this dataset but the result was
            // built for 7, the result is dropped and a refresh is scheduled.
            if (tileCache.getVersion(version) > this.version) {
                map.scheduleRefresh();
                return;
            }
            DetailCorridor overlay = map.overlay;
            // Accepted when built by the current overlay and either for the current generation or,
            // with no pending snapshot, for the same zoom and viewport bounds. Otherwise control
            // falls to the final scheduleRefresh.
            if (this.listener == overlay && (this.sequence == map.generation || (map.lastSnapshot == null && this.zoom == map.zoom && CoordinateConverter.sameBounds(this.bounds, map.viewport)))) {
                final JSONObject response = this.response;
                map.lastResponse = response;
                final long sequence = this.sequence;
                long generation = map.generation;
                double threshold = this.threshold;
                if (sequence == generation && threshold > 0.0D) {
                    map.lastGeneration = sequence;
                }
                final Handler handler = map.mainHandler;
                final RouteEngine offlineStore = map.offlineStore;
                if (sequence == generation && this.target != null) {
                    map.metadata = response;
                    map.candidateBounds = this.target;
                    // Caps the value at 14, so a result at zoom 17 sets viewZoom to 14.
                    map.viewZoom = Math.min(14, this.zoom);
                    // pendingFetch stops a second delayed refreshTask2 from being posted while one
                    // is still waiting out its 1200 ms.
                    if (offlineStore != null && !map.pendingFetch) {
                        map.pendingFetch = true;
                        handler.postDelayed(map.refreshTask2, 1200L);
                    }
                }
                final ViewUpdateTask lazyTask = map.lazyTask;
                if (this.animate) {
                    if (offlineStore != null && sequence == map.generation) {
                        map.lastRequestId = sequence;
                    }

                    // Any queued lazyTask is cancelled and lastSnapshot cleared before the view
                    // receives the result.
                    handler.removeCallbacks(lazyTask);
                    map.lastSnapshot = null;
                    ((MapContainerView) map.listener.view).applyFilter(response, true);
                } else {
                    MapPayload lastResult = map.lastSnapshot;
                    // decides whether the new result may replace the pending snapshot
                    boolean replace = true;
                    if (lastResult != null) {
                        if (sequence != map.generation) {
                            replace = false;
                        } else if (OfflineRoadCache.matchesZoom(lastResult, map.zoom) || !(threshold > 0.0D)) {
                            double[] viewport = map.viewport;
                            if (lastResult.hasDetails) {
                                // wait while a visible detail block is still missing from the cache
                                Iterator iterator = lastResult.roadHashes.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    Map.Entry entry = (Map.Entry) iterator.next();
                                    if (RouteEngine.overlapArea((double[]) entry.getValue(), viewport) > 0.0D
                                            && tileCache.get((String) entry.getKey()) == null) {
                                        replace = false;
                                        break;
                                    }
                                }
                            } else {
                                // limited is true while the request client reports a block time
                                // still in the future; it is passed to isComplete along with the
                                // fallback coverage.
                                boolean limited = map.requestClient.blockedUntil() > System.currentTimeMillis();
                                if (!OfflineRoadCache.isComplete(this.fallback, limited)) {
                                    double[] previousBounds = lastResult.bounds;
                                    // Keeps the snapshot if its bounds contain the viewport or
                                    // overlap it by more than threshold. With threshold 0.5, an
                                    // overlap of 0.7 keeps it, while 0.3 lets the result replace
                                    // it.
                                    if (RouteEngine.containsBounds(previousBounds, viewport) || !(threshold >= RouteEngine.overlapArea(previousBounds, viewport))) {
                                        replace = false;
                                    }
                                }
                            }
                        }
                    }

                    if (replace) {
                        handler.removeCallbacks(lazyTask);
                        map.lastSnapshot = null;
                        ((MapContainerView) map.listener.view).applyFilter(response, false);
                    }
                }

                // A clean map stops here; a dirty one falls through to scheduleRefresh.
                if (!map.dirty) {
                    return;
                }
            }

            map.scheduleRefresh();
        }
    }
}
