/*
 * Loads map data for one viewport request off the main thread from up to three sources: a gzipped
 * saved snapshot on disk, a street response built from the tile cache, and a merge of cached road
 * pages. The snapshot search stops at the first file whose content overlaps the request and passes
 * the age, dataset-version and bounds checks. A snapshot that fully contains the requested bounds
 * skips the street lookup, and road pages are merged only when neither earlier source produced
 * anything. The results, either of which may be null, are posted to the main handler as an
 * ApplyDataTask with the request token, generation and refresh flag.
 */
package app.mapdata;

import app.routing.RouteEngine;
import app.cache.CacheStore;
import app.tiles.TileGrid;
import app.delivery.ui.Strings;

import cn.zalleno.mapsdk.internal.LastModifiedExtractor;
import cn.zalleno.mapsdk.internal.MarkerOptions2;

import java.util.Comparator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CacheLoadTask implements Runnable {
    public final OfflineRoadCache mapView;
    public final String datasetVersion;
    public final long now;
    /**
     * Requested viewport, compared against snapshot and tile bounds through
     * RouteEngine.overlapArea and containsBounds.
     */
    public final double[] bounds;
    public final int zoom;
    /**
     * Every source is consulted only when this is strictly less than now; it is also the reference
     * instant for every seven-day age check.
     */
    public final long requestTime;
    public final String stamp;
    public final long requestToken;
    public final long generation;
    public final boolean forceRefresh;

    public CacheLoadTask(
            OfflineRoadCache mapView,
            String datasetVersion,
            long now,
            double[] bounds,
            int zoom,
            long requestTime,
            String stamp,
            long requestToken,
            long generation,
            boolean forceRefresh
    ) {
        this.mapView = mapView;
        this.datasetVersion = datasetVersion;
        this.now = now;
        this.bounds = bounds;
        this.zoom = zoom;
        this.requestTime = requestTime;
        this.stamp = stamp;
        this.requestToken = requestToken;
        this.generation = generation;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public void run() {
            OfflineRoadCache mapView = this.mapView;
            RouteEngine offlineStore = mapView.offlineStore;
            String datasetVersion = this.datasetVersion;
            long now = this.now;
            double[] bounds = this.bounds;
            int zoom = this.zoom;
            long requestTime = this.requestTime;
            // Set by a matching snapshot or, failing that and the street lookup, by merged road
            // pages; it is posted even when still null.
            MapPayload cachedResult = null;
            // Search saved snapshots, best overlap first, then newest first
            if (!datasetVersion.isEmpty() && requestTime < now) {
                // Below zoom 14 the file filter gets a zoom-dependent prefix from
                // Strings.concatIntBetween; from zoom 14 up the prefix is empty.
                String prefix = zoom < 14 ? Strings.concatIntBetween(zoom, "z", "_") : "";
                File[] files = ((File) offlineStore.state).listFiles(new GzFileFilter(prefix));
                // File.listFiles returns null when the directory cannot be listed, which skips the
                // snapshot search entirely.
                if (files != null) {
                    // reversed() applies to the whole chained comparator, so both keys sort
                    // descending: larger FileDistanceFunction values first, then later
                    // modification times.
                    Arrays.sort(files,
                            Comparator.comparingDouble(new FileDistanceFunction(bounds))
                                    .thenComparingLong(new LastModifiedExtractor()).reversed());
                    for (File file : files) {
                        // Stops at the first file whose name-parsed bounds do not overlap the
                        // request, so files later in sort order are never read.
                        if (RouteEngine.overlapArea(RouteEngine.parseBounds(file), bounds) <= 0.0) {
                            break;
                        }
                        MapPayload candidate = null;
                        try (FileInputStream fileIn = new FileInputStream(file);
                             InputStream in = new GZIPInputStream(fileIn);
                             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                            // The limit is checked before each write, so the buffered output never
                            // exceeds 16777216 bytes; an oversized file leaves candidate null and
                            // the loop moves to the next file.
                            byte[] buffer = new byte[8192];
                            boolean tooLarge = false;
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                // Snapshots above 16 MiB are ignored
                                if (out.size() + read > 16777216) {
                                    tooLarge = true;
                                    break;
                                }
                                out.write(buffer, 0, read);
                            }
                            if (!tooLarge) {
                                // A charset or parse failure here, or a missing savedAt, data or
                                // bounds entry, or fewer than four bounds values, throws and is
                                // caught below.
                                JSONObject snapshot = new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
                                long savedAt = snapshot.getLong("savedAt");
                                JSONObject data = snapshot.getJSONObject("data");
                                JSONArray boundsArray = snapshot.getJSONArray("bounds");
                                double[] savedBounds = {boundsArray.getDouble(0),
                                        boundsArray.getDouble(1), boundsArray.getDouble(2),
                                        boundsArray.getDouble(3)};
                                // Accept only snapshots younger than seven days with sane bounds
                                if (savedAt <= requestTime
                                        && requestTime - savedAt < 604800000L
                                        && datasetVersion.equals(snapshot.optString("publication",
                                                data.optString("datasetVersion")))
                                        && offlineStore.matchesDatasetVersion(datasetVersion, data)
                                        && savedBounds[0] >= -180.0
                                        && savedBounds[2] <= 180.0
                                        && savedBounds[1] >= -85.0
                                        && savedBounds[3] <= 85.0
                                        && savedBounds[0] < savedBounds[2]
                                        && savedBounds[1] < savedBounds[3]) {
                                    // Expiry is the earlier of now and seven days after saving;
                                    // with now at 1,000,000,000 and savedAt at 500,000,000 the sum
                                    // is 1,104,800,000, so expiry is now.
                                    candidate = new MapPayload(
                                            file.getName() + ":" + savedAt,
                                            savedBounds,
                                            Math.min(now, savedAt + 604800000L),
                                            data,
                                            Collections.emptyMap(),
                                            Collections.emptyMap());
                                }
                            }
                        } catch (IOException | JSONException e) {
                            // Any read or parse failure discards only this file; the loop
                            // continues with the next one.
                            candidate = null;
                        }
                        // Checks the bounds stored inside the snapshot, not the ones parsed from
                        // the file name; a candidate without overlap is dropped and the search
                        // continues.
                        if (candidate != null && RouteEngine.overlapArea(candidate.bounds, bounds) > 0.0) {
                            cachedResult = candidate;
                            break;
                        }
                    }
                }
            }
            String stamp = this.stamp;
            MapPayload appended;
            // A snapshot that already covers the whole viewport makes the street response
            // unnecessary.
            if (cachedResult != null && RouteEngine.containsBounds(cachedResult.bounds, bounds)) {
                appended = null;
            } else if (zoom >= 14 && !datasetVersion.isEmpty()
                    && !stamp.isEmpty() && requestTime < now) {
                // Zoom 14 borrows the zoom 15 style. Lookups run in order until one is non-null:
                // styleZoom with ":style2", then 15 with ":style2" if styleZoom differs, then 15
                // with no suffix. At zoom 17 that tries 17, 15, then plain 15.
                int styleZoom = zoom == 14 ? 15 : zoom;
                CacheStore store = mapView.tileCache;
                appended = RouteEngine.buildStreetResponse(
                        store, datasetVersion, stamp, now, bounds, zoom, requestTime, styleZoom, ":style2");
                if (appended == null && styleZoom != 15) {
                    appended = RouteEngine.buildStreetResponse(
                            store, datasetVersion, stamp, now, bounds, zoom, requestTime, 15, ":style2");
                }
                if (appended == null) {
                    appended = RouteEngine.buildStreetResponse(
                            store, datasetVersion, stamp, now, bounds, zoom, requestTime, 15, "");
                }
            } else {
                appended = null;
            }
            if (cachedResult == null && appended == null
                    && !stamp.isEmpty() && !datasetVersion.isEmpty()
                    && requestTime < now) {
                // Zoom 16 and above fetch at 16, zoom 15 falls back to 14, and zoom 14 and below
                // fetch at their own zoom; for example 18 gives 16 and 10 gives 10.
                int roadZoom = zoom >= 16 ? 16 : Math.min(14, zoom);
                int fetchZoom = roadZoom;
                ArrayList<JSONObject> pages = new ArrayList<>();
                Map<String, double[]> cachedBounds = new LinkedHashMap<>();
                Map<String, String> cachedHashes = new HashMap<>();
                StringBuilder keyBuilder = new StringBuilder("roads:");
                // Starts at now and only moves earlier, ending at the soonest seven-day expiry
                // among the accepted pages.
                long resultExpiresAt = now;
                int pageCount = 0;
                double[] firstBounds = null;
                for (ViewportState tile : TileGrid.tilesAtZoom(
                        TileGrid.padBounds(bounds, OfflineRoadCache.marginForZoom(zoom), 16),
                        fetchZoom
                )) {
                    // Padded tiles that miss the real viewport are skipped before they are
                    // counted.
                    if (RouteEngine.overlapArea(tile.bounds, bounds) <= 0.0) {
                        continue;
                    }
                    // At most six road pages are merged
                    if (pageCount++ == 6) {
                        break;
                    }
                    // Cache page name such as "14:roads:" followed by the tile id; the same string
                    // keys cachedBounds and cachedHashes.
                    String page = fetchZoom + ":roads:" + tile.id;
                    CacheStore store = mapView.tileCache;
                    JSONObject cached = store.read(
                            store.keyFor(datasetVersion, page),
                            datasetVersion,
                            null
                    );
                    // The page must carry the same offline stamp as this request; optString yields
                    // an empty string when the field is absent, which never equals the non-empty
                    // stamp.
                    if (cached != null
                            && Objects.equals(
                                    stamp,
                                    cached.optString("_offlineStamp")
                            )) {
                        long cachedAt = cached.optLong("_validatedAt", 0L);
                        JSONArray roads = cached.optJSONArray("roads");
                        // A missing _validatedAt reads as 0, which passes the age check only if
                        // requestTime is below seven days in milliseconds.
                        if (cachedAt <= requestTime
                                && requestTime - cachedAt < 604800000L
                                && roads != null && roads.length() != 0) {
                            pages.add(cached);
                            // The result key lists every accepted page with its validation time,
                            // so a newly validated page yields a different key.
                            keyBuilder.append(page)
                                    .append('@')
                                    .append(cachedAt)
                                    .append('/');
                            // LinkedHashMap keeps the pages in tile iteration order.
                            cachedBounds.put(page, tile.bounds);
                            cachedHashes.put(
                                    page,
                                    cached.optString("contentHash")
                            );
                            resultExpiresAt =
                                    Math.min(resultExpiresAt, cachedAt
                                            + 604800000L);
                            // Payload bounds are those of the first accepted tile, not a union of
                            // all of them.
                            if (firstBounds == null) {
                                firstBounds = tile.bounds;
                            }
                        }
                    }
                }
                if (!pages.isEmpty()) {
                    try {
                        // A JSONException during merging leaves cachedResult null, so with
                        // appended also null the handler receives neither result.
                        JSONObject merged = new MarkerOptions2(9)
                                .merge(pages, false, -1L);
                        // Replaces any merged viewportCoverage with one holding only the requested
                        // zoom.
                        merged.put("viewportCoverage", new JSONObject()
                                .put("zoom", zoom));
                        cachedResult = new MapPayload(
                                keyBuilder.toString(),
                                firstBounds,
                                resultExpiresAt,
                                merged,
                                cachedBounds,
                                cachedHashes
                        );
                    } catch (JSONException ignored) {
                    }
                }
            }
            // Posted on every run, so the main thread gets a reply for each request token even
            // when both results are null.
            mapView.mainHandler.post(new ApplyDataTask(
                    mapView, requestToken, appended, stamp, cachedResult, generation,
                    forceRefresh, datasetVersion));
    }
}
