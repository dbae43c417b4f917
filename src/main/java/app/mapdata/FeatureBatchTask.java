/*
 * Drains a queue of viewport tiles for one pending result, with at most two network requests in
 * flight at a time. Each tile is first looked up in the loader's feature cache under
 * version:tileKey. Fresh entries go straight into the result's parts. The rest become detail-layer
 * requests, and each request's listener receives the shared counter, queue, result and key. When
 * the queue is empty and nothing is in flight, the parts are merged into the result's base
 * response and the result is marked complete. Every pass ends in mergeAndDeliver.
 */
package app.mapdata;

import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.cache.TileCache;
import app.delivery.ui.RequestTask;
import app.maps.support.ApiException;
import app.maps.support.ApiRequest;
import app.maps.support.HttpClient;
import app.navigation2.OfflineRouteClient;
import cn.zalleno.mapsdk.internal.MarkerOptions2;

public final class FeatureBatchTask implements Runnable {
    public final ViewportLoader loader;
    public final PendingResult result;
    /**
     * One-element counter shared by reference with every request listener created below; this task
     * only increments it.
     */
    public final int[] pendingCount;
    public final ArrayDeque queue;
    public final String version;
    public final Map params;

    public FeatureBatchTask(ViewportLoader parent, PendingResult result, int[] counter, ArrayDeque queue,String version,  HashMap hm) {
        this.loader = parent;
        this.result = result;
        this.pendingCount = counter;
        this.queue = queue;
        this.version = version;
        this.params = hm;
    }

    @Override
    public final void run() {
        PendingResult pendingResult = this.result;
        long requestId = pendingResult.requestId;
        ViewportLoader loader = this.loader;
        // A pass for an older generation does nothing, so leftover tiles of a replaced load are
        // never fetched.
        if (!loader.isCurrent(requestId)) {
            return;
        }
        int[] pendingCount = this.pendingCount;
        LinkedHashMap linkedHashMap = pendingResult.featureParts;
        ArrayDeque queue = this.queue;
        // At most two tile requests are in flight at a time
        while (pendingCount[0] < 2 && !queue.isEmpty()) {
            ViewportState viewportState = (ViewportState)queue.remove();
            String key = this.version + ":" + viewportState.key;
            long elapsedRealtime = SystemClock.elapsedRealtime();
            TileCache tileCache = loader.featureCache;
            LinkedHashMap entries = (LinkedHashMap) tileCache.entries;
            CachedResponse value = (CachedResponse) entries.get(key);
            JSONObject cachedResponse = null;
            if (value != null) {
                // Cached tiles expire after one minute
                if (elapsedRealtime - value.timestamp <= 60000L) {
                    cachedResponse = value.json;
                } else {
                    // An expired entry is dropped and its size is taken off the cache total, so
                    // the tile is fetched again below.
                    entries.remove(key);
                    tileCache.totalSize -= value.size;
                }
            }

            if (cachedResponse != null) {
                // Parts are stored under the bare tile key in insertion order, which is the order
                // the final merge sees them.
                linkedHashMap.put(viewportState.key, cachedResponse);
                continue;
            }

            // Each request copies the base parameters and overrides bbox and layer for this tile
            // only.
            HashMap params = new HashMap(this.params);
            params.put("bbox", viewportState.bbox);
            params.put("layer", "details");
            // The counter is raised before sending; a tile that cannot be sent ends the whole pass
            // with CLIENT_BUSY.
            pendingCount[0]++;
            // The listener is built before send returns, so this array lets it reach the request
            // once it is assigned.
            ApiRequest[] requestHolder = {null};
            try {
                HttpClient client = loader.client;
                RequestTask task = new RequestTask(this, 5, params);
                PendingResult result = this.result;
                ArrayDeque queue2 = this.queue;
                OfflineRouteClient listener;
                ApiRequest request = requestHolder[0] = client.send(task, listener = new OfflineRouteClient(this, requestHolder, result, pendingCount, viewportState, queue2, key));
                // Tracked so the loader's cancelRequests can cancel tile requests too.
                loader.inFlight.add(request);
            } catch (IllegalStateException exception) {
                ApiException apiException = new ApiException(2005, "CLIENT_BUSY", exception.getMessage(), "");
                loader.onError(apiException);
                return;
            }
        }

        try {
            boolean done;
            // Both conditions are needed: an empty queue alone can still leave up to two replies
            // outstanding.
            if (queue.isEmpty() && pendingCount[0] == 0) {
                done = true;
            } else {
                done = false;
            }

            pendingResult.complete = done;
            if (done) {
                // baseResponse stays unset until every tile is in, which keeps mergeAndDeliver
                // from delivering a partial result.
                pendingResult.baseResponse = new MarkerOptions2(9).merge(new ArrayList(linkedHashMap.values()), true, -1L);
            }

            // Called even when incomplete, so the result can post its delayed re-check.
            pendingResult.mergeAndDeliver();
        } catch (JSONException exception) {
            ApiException apiException = new ApiException(2005, "INVALID_RESPONSE", exception.getMessage(), "");
            loader.onError(apiException);
        }
    }
}
