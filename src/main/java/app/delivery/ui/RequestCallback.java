/*
 * Routes three kinds of asynchronous result to their owner, which is cast according to the method
 * called: location fixes go to a LocationTracker, one-shot location completions to a
 * LocationCardView, and publication results to an OfflineRoadCache. Each method acts only while
 * requestId matches the owner's current session, request number or epoch, so results from a
 * superseded call are ignored.
 */
package app.delivery.ui;

import android.os.SystemClock;

import app.location.LocationFix;
import app.location.LocationTracker;
import app.maps.support.ApiException;
import app.maps.support.ApiListener;
import app.maps.support.SdkUtils;
import app.mapdata.OfflineRoadCache;
import app.routing.RouteEngine;

import java.util.ArrayList;
import java.util.Iterator;

//回调只在 requestId 仍与持有者当前的请求编号一致时生效，过期的结果被丢弃，防止污染 UI。
public final class RequestCallback implements LocationCallback, ApiListener {
    public final Object owner;
    public final long requestId;

    public RequestCallback(long requestId, Object owner) {
        this.owner = owner;
        this.requestId = requestId;
    }

    public void onLocation(LocationFix fix) {
        LocationTracker owner = (LocationTracker) this.owner;
        if (!owner.destroyed && owner.sessionId == requestId) {
            LocationFix currentLastLocation = owner.lastLocation;
            // The stored fix is replaced only when it has the same timestamp as the incoming one.
            // A fix with a different time leaves lastLocation unchanged.
            if (currentLastLocation != null && currentLastLocation.timeMillis == fix.timeMillis) {
                owner.lastLocation = fix;
            }
        }
    }

    @Override
    public void onComplete(RouteEngine result, LocationFailure failure) {
        LocationCardView owner = (LocationCardView) this.owner;
        if (requestId == owner.requestId) {
            owner.activeRequest = null;
            owner.locating = false;
            String errorMessage = null;
            if (failure != null) {
                errorMessage = failure.message;
            } else {
                owner.lastLocation = (LocationFix) result.state;
                // distanceMeters is null when the request had no target point.
                owner.distanceMeters = (Double) result.owner;
            }
            owner.errorMessage = errorMessage;
            owner.updateViews();
            if (owner.resultListener != null) {
                owner.resultListener.onComplete(result, failure);
            }
        }
    }

    @Override
    public void onResult(Object result, ApiException error) {
        String version = (String) result;
        OfflineRoadCache owner = (OfflineRoadCache) this.owner;
        if (requestId == owner.epoch && !owner.closed) {
            owner.pendingPublish = null;
            owner.traceLog("publication-return", error == null ? "ok" : error.errorCode);
            if (error != null) {
                owner.clearVersion();
                // While inactive, an error that invalidates the cache also clears the cache. While
                // active, the error goes to onTileError instead of setting a throttle.
                if (!owner.active && error.invalidatesCache()) {
                    owner.clearCache();
                }
                if (owner.active) {
                    owner.onTileError("", error);
                } else {
                    long retryDelay = SdkUtils.retryDelayMillis(error);
                    // Only a 429 with a non-negative delay sets throttleUntil, on the
                    // elapsed-realtime clock. For example, a 30000 ms delay at elapsed 100000
                    // gives 130000.
                    if (retryDelay >= 0L && error.statusCode == 429) {
                        owner.throttleUntil = SystemClock.elapsedRealtime() + retryDelay;
                    }
                }
                return;
            }
            if (!owner.pendingVersion.isEmpty() && !owner.pendingVersion.equals(version)) {
                owner.clearVersion();
            }
            owner.currentVersion = version;
            owner.pendingVersion = "";
            // A stored version that differs from the newly published one clears the offline cache.
            if (owner.offlineStore != null && !owner.version.isEmpty()
                    && !owner.version.equals(version)) {
                owner.clearCache();
            }
            // The callbacks are copied and settle is cleared before any of them run, so entries a
            // callback adds are kept for a later publication rather than run or wiped now.
            ArrayList callbacks = new ArrayList(
                    owner.settle.values());
            owner.settle.clear();
            Iterator iterator = callbacks.iterator();
            while (iterator.hasNext()) {
                ((Runnable) iterator.next()).run();
            }
            owner.requestTiles();
        }
    }
}
