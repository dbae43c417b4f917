/*
 * Serves as both the request body builder and the result handler for one warnings query. It sends
 * the route geometry and, on success, stores the returned warnings in the monitor. It does so only
 * while the monitor still watches the same route object.
 */
package app.navigation2;

import android.os.SystemClock;

import app.maps.support.ApiException;
import app.maps.support.ApiHandler;
import app.maps.support.ApiListener;
import app.maps.support.ApiRequest;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/** Queries the warnings along one route and stores them while the monitor still watches that route. */
public final class Cue implements ApiHandler, ApiListener {
    public final ClosureMonitor monitor;
    public final ZallenoRoute route;

    public Cue(ClosureMonitor monitor, ZallenoRoute route) {
        this.monitor = monitor;
        this.route = route;
    }

    @Override
    public Object fetchInfo(ApiRequest request) throws Exception {
        JSONArray path = new JSONArray();
        // Points go out as [longitude, latitude] pairs.
        for (ZallenoLatLng point : route.getGeometry()) {
            path.put(new JSONArray().put(point.getLongitude()).put(point.getLatitude()));
        }
        return monitor.scheduler.post("navigation/warnings", Collections.emptyMap(), new JSONObject().put("path", path), request);
    }

    @Override
    public void onResult(Object result, ApiException error) {
        // A response for a route no longer watched leaves every monitor field, including request,
        // as it was.
        if (monitor.route != route) return;
        // Cleared before the error check, so a failed query also ends the pending request.
        monitor.request = null;
        if (error != null) return;
        JSONArray warnings = ((JSONObject) result).optJSONArray("warnings");
        // A response without warnings clears the previous list instead of keeping it.
        monitor.warnings = warnings == null ? new JSONArray() : warnings;
        // The timestamp, count and loaded flag change only on success.
        monitor.lastEventsAt = SystemClock.elapsedRealtime();
        monitor.resultCount++;
        monitor.loaded = true;
    }
}
