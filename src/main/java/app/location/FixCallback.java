/*
 * Routes asynchronous results to one of several owners, picked by mode: a location tracker's fix
 * queue, an ApiExecutor, an OfflineRoadCache metadata check, or a ViewportLoader merge. Each
 * instance holds an owner, a token and a callback object. Each path first compares the token with
 * the owner's current generation, epoch or session, so late results from a superseded request are
 * dropped. onLocation is the fix sink handed to a LocationSource, and onResult handles API
 * replies.
 */
package app.location;

import android.os.SystemClock;

import app.mapdata.OfflineRoadCache;
import app.mapdata.PendingResult;
import app.mapdata.ViewportLoader;
import app.maps.support.ApiException;
import app.maps.support.ApiExecutor;
import app.maps.support.ApiListener;
import app.map.MapContainerView;
import app.map.MapLoadListener;
import app.ui.MapErrorCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FixCallback implements ApiListener {
    public final int mode;
    public final Object owner;
    public final long	token;
    public final Object callback;

    public FixCallback(Object owner, long token, Object callback, int mode) {
        this.mode = mode;
		this.owner = owner;
        this.token = token;
        this.callback = callback;
    }

    public void onLocation(LocationFix fix) {
        LocationTracker manager = (LocationTracker)owner;
        long token = this.token;
        LocationRequest request = (LocationRequest)callback;
        long nowNanos = SystemClock.elapsedRealtime();
        // Age is clamped at zero, so a fix stamped slightly in the future reads as 0 ms. A value
        // of -1 marks a null or error fix.
        long ageMs = fix != null && fix.errorCode == 0 ?
                Math.max(0L, System.currentTimeMillis() - fix.timeMillis) : -1L;
        synchronized (manager.lock) {
            if (manager.cancelled || token != manager.generation) {
                return;
            } else if (manager.pendingQueue.size() == 32) {
                manager.pendingQueue.removeFirst();
            }
            manager.pendingQueue.addLast(new QueueDelayReport(manager, nowNanos, ageMs, fix, token, request));
            // Only the enqueue that finds dispatching false posts cleanupTask. Later enqueues
            // share that one post.
            if (!manager.dispatching) {
                manager.dispatching = true;
                manager.handler.post(manager.cleanupTask);
            }
        }
    }

    @Override
    public void onResult(Object result, ApiException exception) {
        switch (mode) {
            case 1: {
                ApiExecutor executor = (ApiExecutor)owner;
                long callbackToken = token;
                ApiListener listener = (ApiListener)callback;
                synchronized (executor) {
                    // Cancel and token are checked under the executor's monitor, so a cancel or a
                    // new request can't slip in before the callback.
                    if (!executor.cancelled && callbackToken == executor.token) {
                        executor.error = exception;
                        if (!executor.cancelled && callbackToken == executor.token) {
                            listener.onResult(result, exception);
                        }
                    }
                }
                break;
            }
            case 2: {
                JSONObject payload = (JSONObject)result;
                OfflineRoadCache cache = (OfflineRoadCache)owner;
                // A reply is dropped if the cache has moved to a new epoch, was deactivated or was
                // closed. Only the current request clears pendingFetchCall.
                if (token != cache.epoch || !cache.active || cache.closed) {
                    return;
                } else {
                    cache.pendingFetchCall = null;
                    if (exception != null) {
                        // A non-fatal error leaves cached data as it is. A fatal one wipes the
                        // cache and is reported to the map's load listener if one is set.
                        if (exception.isFatal()) {
                            cache.clearCache();
                            MapLoadListener service = ((MapContainerView)cache.listener.view).mapLoadListener;
                            if (service != null) {
                                ((MapErrorCallback)service).onLoadError(exception);
                            }
                        }
                        return;
                    } else {
                        String datasetVersion = (String)callback;
                        // The requested version is recorded before validation, so it is kept even
                        // when the reply is rejected below.
                        cache.staleVersion = datasetVersion;
                        JSONArray capabilities = payload.optJSONArray("capabilities");
                        boolean supportsMapData = false;
                        if (capabilities != null) {
                            for (int i = 0; i < capabilities.length(); i++) {
                                supportsMapData |= "map".equals(capabilities.optString(i));
                            }
                        }
                        long nowMillis = System.currentTimeMillis();
                        // The default lifetime is seven days (604,800,000 ms), and a server
                        // expiresAt can only shorten it. A non-numeric expiresAt reads as 0, which
                        // is already past, so the cache is cleared.
                        long expiresAt = nowMillis + 7L * 24 * 60 * 60 * 1000;
                        if (payload.has("expiresAt") && !payload.isNull("expiresAt")) {
                            expiresAt = Math.min(expiresAt, payload.optLong("expiresAt", 0L));
                        }
                        // The reply is accepted only if it lists the "map" capability, has not
                        // expired, and echoes the requested datasetVersion.
                        if (!supportsMapData || expiresAt <= nowMillis ||
                                !datasetVersion.equals(payload.optString("datasetVersion"))) {
                            cache.clearCache();
                            return;
                        } else {
                            cache.version = datasetVersion;
                            cache.expires = expiresAt;
                            cache.updateTimer();
                            cache.loadRoadStamp();
                            cache.prefs.edit().putString("version", cache.version)
                                    .putLong("expires", cache.expires)
                                    .apply();
                            // pendingFetch stops a second refresh from being scheduled while one
                            // is waiting out its 1.2 s delay.
                            if (cache.offlineStore != null && !cache.pendingFetch) {
                                cache.pendingFetch = true;
                                cache.mainHandler.postDelayed(cache.refreshTask2, 1200L);
                            }
                        }
                    }
                }
                break;
            }

            default:
                JSONObject basePayload = (JSONObject)result;
                long callbackToken = token;
                ViewportLoader loader = (ViewportLoader)owner;
                if (!loader.isCurrent(callbackToken)) {
                    return;
                } else {
                    loader.featureRequest = null;
                    PendingResult pendingResult = (PendingResult)callback;
                    pendingResult.baseResponse = basePayload;
                    pendingResult.error = exception;
                    // The base response and the error are stored together, even on failure, before
                    // being merged into the pending result.
                    pendingResult.mergeAndDeliver();
                    return;
                }
        }
    }
}
