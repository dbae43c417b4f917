/*
 * Builds a viewport result from a list of blocks and posts it to mainHandler as a
 * ViewportApplyTask. requestGate merges the blocks for the given version. Unless fresh is set,
 * that result is merged into the previous one over viewBounds, after reusing the previous roads
 * when the new result has none. The DetailCorridor, if any, transforms the result, and the
 * coverage response is attached as viewportCoverage. Any JSONException along the way posts a
 * CallbackTask carrying the error instead.
 */
package app.mapdata;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.CallbackTask;
import app.tiles.TileMerger;

public final class ViewportFetchTask implements Runnable {
    public final OfflineRoadCache map;
    public final List blocks;
    public final long version;
    public final boolean fresh;
    public final JSONObject previous;
    public final JSONObject response;
    public final double[] viewBounds;
    public final DetailCorridor listener;
    public final long token;
    public final long sequence;
    public final int zoom;
    public final double threshold;
    public final double[] bounds;

    public ViewportFetchTask(OfflineRoadCache map, ArrayList blocks, long version, boolean fresh, JSONObject previous, JSONObject response, double[] viewBounds, DetailCorridor listener, long token, long sequence, int zoom, double threshold, double[] bounds) {
        this.map = map;
        this.blocks = blocks;
        this.version = version;
        this.fresh = fresh;
        this.previous = previous;
        this.response = response;
        this.viewBounds = viewBounds;
        this.listener = listener;
        this.token = token;
        this.sequence = sequence;
        this.zoom = zoom;
        this.threshold = threshold;
        this.bounds = bounds;
    }

    @Override
    public final void run() {
        List blocks = this.blocks;
        long version = this.version;
        long token = this.token;
        long sequence = this.sequence;
        int zoom = this.zoom;
        double threshold = this.threshold;
        double[] bounds = this.bounds;
        OfflineRoadCache map = this.map;
        Handler handler = map.mainHandler;
        JSONException error;
        try {
            JSONObject result = map.requestGate.merge((ArrayList) blocks, true, version);
            boolean fresh = this.fresh;
            JSONObject response = this.response;
            double[] viewBounds = this.viewBounds;
            if (!fresh) {
                // getJSONObject and getBoolean throw JSONException when roads or complete is
                // missing, which leads to the CallbackTask path below.
                boolean z = response.getJSONObject("roads").getBoolean("complete");
                JSONObject previous = this.previous;
                if (!z) {
                    if (previous != null) {
                        // keep the previous roads when the new result of the same dataset has none
                        String datasetVersion = result.optString("datasetVersion");
                        if (!datasetVersion.isEmpty() && datasetVersion.equals(previous.optString("datasetVersion"))) {
                            JSONArray roads = result.optJSONArray("roads");
                            JSONArray previousRoads = previous.optJSONArray("roads");
                            // For example, with the same dataset version, new roads empty or
                            // absent, and previous roads holding three items, those three are put
                            // into the result before the merge.
                            if ((roads == null || roads.length() == 0) && previousRoads != null && previousRoads.length() > 0) {
                                result.put("roads", previousRoads);
                            }
                        }
                    }
                }
                JSONObject merged = TileMerger.mergeInto(previous, result, viewBounds);
                result = merged;
            }
            DetailCorridor listener = this.listener;
            if (listener != null) {
                result = listener.apply(result);
            }
            result.put("viewportCoverage", response);
            // fresh becomes the apply task's animate flag and response its fallback coverage.
            // viewBounds and bounds become the apply task's bounds and target.
            handler.post(new ViewportApplyTask(map, token, version, listener, sequence, zoom, viewBounds, result, threshold, bounds, fresh, response));
            return;
        } catch (JSONException e) {
            error = e;
        }
        handler.post(new CallbackTask(map, token, error, 6));
    }
}
