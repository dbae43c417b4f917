/*
 * Main-thread runnable that turns a JSON parse failure from a viewport build into an
 * INVALID_RESPONSE error, code 2005, for the map container's load listener.
 */
package app.common;

import org.json.JSONException;

import app.map.MapContainerView;
import app.map.MapLoadListener;
import app.maps.support.ApiException;
import app.mapdata.OfflineRoadCache;
import app.ui.MapErrorCallback;

/** Posted to the main thread when a viewport build fails to parse (kind 6): reports INVALID_RESPONSE. */
public final class CallbackTask implements Runnable {
    public final OfflineRoadCache map;
    public final long token;
    public final JSONException error;
    public final int kind;

    public CallbackTask(OfflineRoadCache map, long token, JSONException error, int kind) {
        this.map = map;
        this.token = token;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Drops the report if the cache has moved to a newer epoch since the build started, or if
        // it is inactive or closed.
        if (token != map.epoch || !map.active || map.closed) return;
        // The refresh state ends even when no listener is set.
        map.refreshing = false;
        MapLoadListener listener = ((MapContainerView) map.listener.view).mapLoadListener;
        if (listener != null)
            ((MapErrorCallback) listener).onLoadError(new ApiException(2005, "INVALID_RESPONSE", error.getMessage(), ""));
    }
}
