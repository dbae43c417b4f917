/*
 * Collects the two halves of one viewport load, the main layer response and the detail response,
 * and delivers them together. Callbacks store into response, baseResponse, error and complete,
 * then call mergeAndDeliver. That method returns quietly until everything it needs is present. On
 * delivery it merges the halves, records the delivered area on the loader, hands the result to the
 * map container and reloads if the camera moved in the meantime.
 */
package app.mapdata;

import android.os.Handler;
import android.os.SystemClock;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.geo.CoordinateConverter;
import app.location.DispatchRunnable;
import app.map.MapContainerView;
import app.maps.support.ApiException;
import cn.zalleno.mapsdk.internal.MarkerIcon;

public final class PendingResult {

    /**
     * Generation token captured at creation; once the loader's generation moves on, every call
     * here is ignored.
     */
    public final long requestId;
    /**
     * Tile responses keyed by tile key, in the order they were added, for tiled detail loads.
     */
    public final LinkedHashMap featureParts;
    public final int zoom;
    public final double[] bbox;
    public final ViewportLoader loader;

    public JSONObject response;
    public ApiException error;
    /**
     * Starts true, so a single-request load needs only its two responses; tiled loads set it false
     * until the batch task finishes.
     */
    public boolean complete;
    public JSONObject baseResponse;
    /**
     * Set once a delayed re-check is posted, so repeated calls do not stack re-checks.
     */
    public boolean loadStatus;


    public PendingResult(ViewportLoader loader, long paramLong, double[] bbox, int loadOffset) {
        this.loader = loader;

        this.complete = true;
        this.featureParts = new LinkedHashMap();

        this.requestId = paramLong;
        this.bbox = bbox;
        this.zoom = loadOffset;
    }

    public final void mergeAndDeliver() {
        int zoom = this.zoom;
        double[] bbox = this.bbox;
        ViewportLoader loader = this.loader;
        long requestId = this.requestId;
        if (!loader.isCurrent(requestId)) {
            return;
        }
        JSONObject response = this.response;
        if (response == null) {
            return;
        }
        ApiException error = this.error;
        // A stored error is reported only once the main response is present, because the null
        // check above returns first.
        if (error != null) {
            loader.onError(error);
            return;
        }
        boolean complete = this.complete;
        Handler handler = loader.handler;
        if (!complete) {
            // Retry shortly while tile parts are still loading
            if (!this.loadStatus) {
                this.loadStatus = true;
                handler.postDelayed(new DispatchRunnable(21, this), 220L);
            }
            return;
        }
        if (this.baseResponse == null) {
            return;
        }

        LayerType loaderType = loader.layer;
        try {
            // Region merge: keys missing from the detail response are copied from the main one,
            // roads always come from the main one, and truncated is true if either half was
            // truncated.
            if (loaderType == LayerType.REGION) {
                Iterator<String> keys = response.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!this.baseResponse.has(key)) {
                        this.baseResponse.put(key, this.response.get(key));
                    }
                }

                this.baseResponse.put("roads", this.response.getJSONArray("roads"));
                JSONObject baseResponse = this.baseResponse;
                baseResponse.put("truncated", baseResponse.optBoolean("truncated") || this.response.optBoolean("truncated"));
            } else {
                // Feature merge puts the main features first and then the detail features, each in
                // their own order; 3 and 2 features give 5, with the main ones at indices 0–2.
                JSONArray merged = new JSONArray();
                JSONArray responseFeatures = this.response.getJSONArray("features");
                JSONArray baseFeatures = this.baseResponse.getJSONArray("features");
                for (int i = 0; i < responseFeatures.length(); i++) {
                    merged.put(responseFeatures.get(i));
                }
                for (int i = 0; i < baseFeatures.length(); i++) {
                    merged.put(baseFeatures.get(i));
                }
                this.baseResponse.put("features", merged);
            }

            // Delivery clears the failure state and any queued load, since this result now stands
            // for the current view.
            loader.deliveredBbox = bbox;
            loader.zoomOfDelivered = zoom;
            loader.lastLoadTime = SystemClock.elapsedRealtime();
            loader.failed = false;
            loader.failureCount = 0;
            handler.removeCallbacks(loader.loadRunnable);
            loader.scheduledAt = Long.MAX_VALUE;
            if (loaderType == LayerType.REGION) {
                // Only region loads keep the merged response on the loader.
                loader.lastResponse = this.baseResponse;
            }

            MarkerIcon listener = loader.listener;
            JSONObject response_1 = this.baseResponse;
            ((MapContainerView)listener.container).applyFilter(response_1, true);
            // Reload if the viewport moved while this result was loading
            if (loader.isCurrent(requestId)) {
                // isCurrent is checked again because applyFilter runs code outside this object.
                // The delivered area and zoom are then compared with the latest viewport.
                double[] lastBbox = loader.lastBbox;
                if (lastBbox != null && (loader.zoomOfLastRequest != zoom || !CoordinateConverter.sameBounds(bbox, lastBbox))) {
                    loader.scheduleLoad(0L);
                    return;
                }
            }
            return;
        } catch (JSONException exception) {
            // A missing features or roads array ends in an INVALID_RESPONSE error.
            loader.onError(new ApiException(2005, "INVALID_RESPONSE", exception.getMessage(), ""));
        }
    }
}
