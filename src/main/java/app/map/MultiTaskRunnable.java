/*
 * Runnable with three jobs chosen by kind, using first and second as untyped arguments. Kind 0
 * reapplies a filter on a MapContainerView only if it is still the view's lastFilter. Kind 1
 * decides whether a live RoadRecordingService updates its notification, and always clears its
 * pending status detail. Any other kind saves a route to the file cache through the navigation
 * service's application context, logging a failure instead of throwing it. The second constructor
 * fixes kind at 1.
 */
package app.map;

import android.content.Context;
import android.util.Log;

import app.navigation2.FileStore;
import app.navigation2.RouteRequest;
import cn.zalleno.mapsdk.internal.RoadRecordingService;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import java.util.Objects;

import org.json.JSONObject;

public final class MultiTaskRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final boolean flag;

    public MultiTaskRunnable(int kind, Object first, Object second, boolean flag) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.flag = flag;
    }

    @Override
    public void run() {
        boolean value = flag;
        Object store = first;
        Object payload = second;
        switch (kind) {
            case 0:
                MapContainerView latest = (MapContainerView) store;
                JSONObject currentFilter = latest.lastFilter;
                JSONObject targetData = (JSONObject) payload;
                // Reference equality: if filter A is queued and lastFilter then becomes B, this
                // run does nothing.
                if (currentFilter == targetData) {
                    latest.applyFilter(targetData, value);
                }
                return;
            case 1:
                RoadRecordingService videoService = (RoadRecordingService) store;
                if (!videoService.destroyed) {
                    boolean shouldUpdate = false;
                    // A pending status detail always triggers an update. With none, the update
                    // happens only if flag is set, recording is off and the payload equals
                    // draftJson.
                    if (videoService.statusDetail.isEmpty()) {
                        if (value && !videoService.recording) {
                            String newDetail = (String) payload;
                            String oldDetail = videoService.draftJson;
                            if (newDetail.equals(oldDetail)) {
                                shouldUpdate = true;
                            }
                        }
                    } else {
                        shouldUpdate = true;
                    }
                    // Cleared whether or not an update follows, so a given detail triggers at most
                    // one notification update.
                    videoService.statusDetail = "";
                    if (shouldUpdate) {
                        videoService.updateNotification();
                    }
                }
                return;
            default:
                RouteRequest routeToCache = (RouteRequest) payload;
                boolean cacheEnabled = flag;
                NavigationForegroundService instance = NavigationForegroundService.instance;
                Context tracker = (NavigationForegroundService) store;
                Objects.requireNonNull(tracker);
                try {
                    // Any exception here, including a null request, is logged as a warning and
                    // swallowed, so a failed cache write never reaches the thread running this
                    // task.
                    FileStore.save(tracker.getApplicationContext(), routeToCache.origin, routeToCache.destination, routeToCache.waypoints, routeToCache.mode, routeToCache.route, cacheEnabled);
                    return;
                } catch (Exception e) {
                    Log.w("NavigationService", "Route cache save failed", e);
                    return;
                }
        }
    }

    /**
     * Takes its arguments in a different order from the main constructor: the service, then the
     * flag, then the detail string.
     */
    public MultiTaskRunnable(RoadRecordingService first, boolean flag, String second) {
        this.kind = 1;
        this.first = first;
        this.flag = flag;
        this.second = second;
    }
}
