/*
 * Does one of three jobs, chosen by the kind that its constructor sets; the four Object fields
 * hold that job's inputs and are cast back in run. Kind 0 redraws the activity's route as two
 * polylines if its request is still current. Kind 2 writes an offline road snapshot as a gzip file
 * into the cache directory. Kind 1 falls to the default branch, which runs a callable on the
 * current thread and passes the result or exception to the executor's onSuccess consumer as a
 * SessionTask.
 */
package app.delivery.ui;

import app.location.SessionTask;
import app.map.FeatureCollectionTask;
import app.map.ForwardingConsumer;
import app.map.LayerLoader;
import app.map.MapController;
import app.map.PolylineWrapper;
import app.map.VersionedExecutor;
import app.mapdata.DetailCorridor;
import app.mapdata.OfflineRoadCache;
import app.map.model.PolylineRequest;
import app.routing.RouteEngine;

import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineSaveTask implements Runnable {
    public final Object owner;
    public final Object input;
    public final Object values;
    public final Object extra;
    public final long t;
    public final int kind;

    /**
     * Kind 2: now becomes t, which is written as savedAt and passed to pruneCache.
     */
    public OfflineSaveTask(OfflineRoadCache offlineRoadCache, String publication, double[] bounds, JSONObject data, long now) {
        owner = offlineRoadCache;
        kind = 2;
        input = publication;
        values = bounds;
        extra = data;
        this.t = now;
    }

    @Override
    public void run() {
        long l = this.t;
        switch (this.kind) {
            case 0: {
                DeliveryNavigationActivity deliveryNavigationActivity = (DeliveryNavigationActivity) owner;
                // t must equal routeRequestId, so a route that finishes after a newer request, or
                // after the activity is destroyed or loses its map controller, draws nothing.
                if (deliveryNavigationActivity.destroyed || deliveryNavigationActivity.mapController == null || l != deliveryNavigationActivity.routeRequestId) {
                    return;
                }
                deliveryNavigationActivity.mapContainer.setDetailCorridor((DetailCorridor) input);
                PolylineWrapper polylineWrapper = deliveryNavigationActivity.routePolyline;
                if (polylineWrapper != null) {
                    polylineWrapper.remove();
                }
                PolylineWrapper polyline = deliveryNavigationActivity.secondaryPolyline;
                if (polyline != null) {
                    polyline.remove();
                }

                MapController mapController = deliveryNavigationActivity.mapController;
                ArrayList list = (ArrayList) values;
                // Both lines share one point list: an 11-wide line in a fixed colour is added
                // first, then a 7-wide line whose colour depends on nightMode.
                PolylineRequest request = new PolylineRequest();
                request.setPoints(list);
                request.color = 0xFFF5FFFF;
                request.width(11.0F);
                deliveryNavigationActivity.secondaryPolyline = mapController.addPolyline(request);

                mapController = deliveryNavigationActivity.mapController;
                request = new PolylineRequest();
                request.setPoints(list);
                request.color = deliveryNavigationActivity.nightMode ? 0xFF49B9FF : 0xFF1268E5;
                request.width(7.0F);
                deliveryNavigationActivity.routePolyline = mapController.addPolyline(request);
                deliveryNavigationActivity.routeEngine = (RouteEngine) extra;
                return;
            }
            case 2: {
                String string = (String) input;
                OfflineRoadCache offlineRoadCache = (OfflineRoadCache) owner;
                double[] boundingBox = (double[]) values;
                JSONObject payload = (JSONObject) extra;
                // The save proceeds only with a non-empty publication, a payload whose dataset
                // version matches it, and no truncated flag; otherwise the task returns without
                // writing.
                if (!string.isEmpty() && offlineRoadCache.offlineStore
                        .matchesDatasetVersion(string, payload) && !payload.optBoolean("truncated")) {
                    File file = (File) offlineRoadCache.offlineStore.state;
                    // mkdirs returns false when the directory already exists, so isDirectory is
                    // checked again in case it appeared in the meantime.
                    if (file.isDirectory() || file.mkdirs() || file.isDirectory()) {
                        File file2 = null;
                        try {
                            JSONObject optJSONObject = payload.optJSONObject("viewportCoverage");
                            int n = 14;
                            if (optJSONObject != null) {
                                // Zoom comes from viewportCoverage.zoom, defaulting to 14;
                                // anything outside 8 to 22 is not saved.
                                n = optJSONObject.optInt("zoom", 14);
                            }
                            if (n < 8 || n > 22) return;

                            JSONObject wrapper = new JSONObject()
                                    .put("bounds", new JSONArray(boundingBox))
                                    .put("publication", string)
                                    .put("savedAt", l)
                                    .put("data", payload);
                            byte[] bytes = wrapper.toString().getBytes(StandardCharsets.UTF_8);
                            // Uncompressed JSON larger than 16777216 bytes (16 MiB) is not saved.
                            if (bytes.length > 16777216) return;
                            // The temp file is created in the cache directory and gets its final
                            // name only after the gzip stream is closed, so a half-written file
                            // never carries a cache name.
                            file2 = File.createTempFile("offline-", ".tmp", file);
                            try (OutputStream gzos = new GZIPOutputStream(new FileOutputStream(file2))) {
                                gzos.write(bytes);
                            }
                            // Example: zoom 12 with bounds 1, 2, 3, 4 gives
                            // z12_1.0000,2.0000,3.0000,4.0000.gz, while zoom 14 or more gets no
                            // prefix. Locale.ROOT keeps the dot as the decimal separator.
                            String zoomPrefix = (n < 14) ? "z" + n + "_" : "";
                            String name = zoomPrefix + String.format(
                                    Locale.ROOT,
                                    "%.4f,%.4f,%.4f,%.4f.gz",
                                    boundingBox[0],
                                    boundingBox[1],
                                    boundingBox[2],
                                    boundingBox[3]
                            );
                            if (file2.renameTo(new File(file, name))) {
                                offlineRoadCache.offlineStore.pruneCache(l);
                            }
                            return;
                        } catch (IOException | JSONException ignored) {
                            if (file2 == null) return;
                        } finally {
                            // After a successful rename the temp path no longer exists, so this
                            // delete only removes a temp file left behind by a failure.
                            if (file2 != null) file2.delete();
                        }

                    }

                }
                return;
            }
            default: {
                // Kind 1: input must implement Callable, and it runs on the calling thread.
                Callable callable = (Callable) input;
                long generation = l;
                LayerLoader layerLoader = (LayerLoader) values;
                VersionedExecutor executor = (VersionedExecutor) owner;
                Consumer onSuccess = executor.onSuccess;
                try {
                    Object result = callable.call();
                    // On success the result is wrapped with the LayerLoader and final argument 1.
                    // On failure the exception is wrapped with the ForwardingConsumer and final
                    // argument 2. Both carry the generation and go to the same onSuccess consumer.
                    onSuccess.accept(new SessionTask(executor, generation, layerLoader, result, 1));
                } catch (Exception exception) {
                    onSuccess.accept(new SessionTask(executor, generation, (ForwardingConsumer) extra, exception, 2));
                }
            }
        }
    }

    /**
     * Kind 0: l is the route request id checked against routeRequestId, and the corridor, points
     * and engine are applied only if it still matches.
     */
    public OfflineSaveTask(DeliveryNavigationActivity deliveryNavigationActivity, long l, DetailCorridor corridor, ArrayList pts, RouteEngine settings) {
        owner = deliveryNavigationActivity;
        kind = 0;
        this.t = l;
        input = corridor;
        values = pts;
        extra = settings;
    }

    public OfflineSaveTask(VersionedExecutor executor, FeatureCollectionTask taskversion, long generation, LayerLoader tsk, ForwardingConsumer consumer) {
        owner = executor;
        kind = 1;
        input = taskversion;
        this.t = generation;
        values = tsk;
        extra = consumer;
    }
}
