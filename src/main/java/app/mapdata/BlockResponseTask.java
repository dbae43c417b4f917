/*
 * Applies the response to one map block request, after dropping it if the map's epoch, active
 * flag, in-flight marker or dataset version has moved on. Errors and truncated payloads either
 * mark the block failed, split it into smaller blocks, or go to onTileError. A good payload
 * replaces the entry in tileStore, and the store's weight and byte totals are adjusted before it
 * evicts. Several paths end by calling requestTiles, and a refresh is scheduled when the block
 * intersects the view or the dataset version grew.
 */
package app.mapdata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import app.maps.support.ApiException;

public final class BlockResponseTask implements Runnable {
    public final OfflineRoadCache map;
    public final long token;
    public final RoadItem entry;
    /**
     * Compared by reference with the map's inFlightTokens entry, so a response is ignored once a
     * newer request for the same key has replaced that marker.
     */
    public final Object key;
    public final String expectedVersion;
    public final ApiException error;
    public final JSONObject payload;
    public final boolean checkVersion;
    public final AtomicBoolean pending;
    public final String label;
    public final CachedBlock block;

    public BlockResponseTask(OfflineRoadCache map, long token, RoadItem entry, Object key, String expectedVersion, ApiException error, JSONObject payload, boolean checkVersion, AtomicBoolean pending, String label, CachedBlock block) {
        this.map = map;
        this.token = token;
        this.entry = entry;
        this.key = key;
        this.expectedVersion = expectedVersion;
        this.error = error;
        this.payload = payload;
        this.checkVersion = checkVersion;
        this.pending = pending;
        this.label = label;
        this.block = block;
    }

    @Override
    public final void run() {
        OfflineRoadCache map = this.map;
        // The token must equal the epoch at request time, so a map reset or deactivation in
        // between turns the whole response into a no-op.
        if (this.token == map.epoch && map.active) {
            HashMap hashMap = map.inFlightTokens;
            if (hashMap.get(this.entry.cacheKey) != this.key) {
                return;
            }
            if (!map.currentVersion.equals(this.expectedVersion)) {
                return;
            }
            String key = this.entry.cacheKey;
            // Both in-flight records are cleared before any branch, so no later path sees this key
            // as still in flight.
            map.inFlight.remove(key);
            hashMap.remove(key);
            LinkedHashMap blockCache = map.tiles;
            boolean cached = blockCache.containsKey(key);
            HashSet failedKeys = map.failedKeys;
            ApiException apiException = this.error;
            // An error for a block no longer in map.tiles marks it failed. Retryable errors and
            // 429 go to onTileError; others just trigger a new request.
            if (!cached && apiException != null) {
                failedKeys.add(key);
                if (apiException.isRetryable() || apiException.statusCode == 429) {
                    map.onTileError(key, apiException);
                    return;
                } else {
                    map.requestTiles();
                    return;
                }
            }
            ViewportState tile = this.entry.tile;
            JSONObject payload = this.payload;
            // Splitting is possible only below zoom 22. At zoom 22 a size error falls through to
            // onTileError, and a truncated payload becomes error 2005.
            boolean tooDense = tile.zoom < 22 && apiException != null && (apiException.statusCode == 413 || "VIEWPORT_TOO_LARGE".equals(apiException.errorCode) || "VIEWPORT_TOO_DENSE".equals(apiException.errorCode));
            if (tooDense || (payload != null && payload.optBoolean("truncated"))) {
                if (tile.zoom < 22) {
                    // the block is split into smaller ones instead
                    if (!blockCache.containsKey(key)) {
                        failedKeys.add(key);
                        map.requestTiles();
                        return;
                    }
                    // The key is added to droppedTiles, updateTileCover(true) recomputes the
                    // cover, and then requestTiles runs.
                    map.droppedTiles.add(key);
                    map.updateTileCover(true);
                    map.requestTiles();
                    return;
                }
            }
            if (apiException != null) {
                map.onTileError(key, apiException);
                return;
            }
            if (payload.optBoolean("truncated")) {
                map.onTileError(key, new ApiException(2005, "VIEWPORT_TOO_DENSE", "Map block remains incomplete", ""));
                return;
            }
            // When checkVersion is set, a payload from another dataset is kept only if it matches
            // a non-empty versionOverride; otherwise requestTiles runs instead of storing it.
            if (this.checkVersion && !this.expectedVersion.equals(payload.optString("datasetVersion"))) {
                String override = map.versionOverride;
                if (override.isEmpty() || !override.equals(payload.optString("datasetVersion"))) {
                    map.requestTiles();
                    return;
                }
            }
            // When the pending flag is set, the payload is also handed to workerPool as a kind 1
            // DeferredTask, which writes it to tileCache.
            if (this.pending.get()) {
                map.workerPool.execute(new DeferredTask(map, this.expectedVersion, this.entry, payload, this.label, 1));
            }
            String newVersion = payload.optString("datasetVersion");
            TileCache store = map.tileStore;
            // Read before the put, so the refresh check can tell whether storing this entry raised
            // the store's version for newVersion.
            long currentVersion = store.getVersion(newVersion);
            CachedBlock newEntry = this.block;
            String entryVersion = newEntry.json.optString("datasetVersion");
            JSONObject newJson = newEntry.json;
            long areaVersion = newJson.optLong("areaVersion", -1L);
            // For a details block with a non-empty dataset version, an areaVersion above the
            // stored one becomes the store's active key and version. For example, stored 5 and
            // areaVersion 7 set activeVersion to 7.
            if (key.contains(":details:") && !entryVersion.isEmpty() && areaVersion > store.getVersion(entryVersion)) {
                store.activeKey = entryVersion;
                store.activeVersion = areaVersion;
            }
            LinkedHashMap mainCache = store.entries;
            CachedBlock oldEntry = (CachedBlock) mainCache.get(key);
            if (oldEntry != null && !newJson.optString("contentHash").isEmpty()) {
                String hash = newJson.optString("contentHash");
                JSONObject oldJson = oldEntry.json;
                // unchanged content keeps the cached entry with the new timestamp
                if (hash.equals(oldJson.optString("contentHash")) && entryVersion.equals(oldJson.optString("datasetVersion"))) {
                    newEntry = new CachedBlock(oldEntry, newEntry.timestamp);
                }
            }
            mainCache.put(key, newEntry);
            // Each total changes by the difference between the new and old entry. Replacing a
            // 300-byte entry with a 500-byte one adds 200 to totalBytes, and a first insert adds
            // the full size. evict then runs with both totals already updated.
            store.weight = newEntry.weight - (oldEntry == null ? 0 : oldEntry.weight) + store.weight;
            store.totalBytes = newEntry.sizeBytes - (oldEntry == null ? 0L : oldEntry.sizeBytes) + store.totalBytes;
            store.evict();
            map.backoffUntil.remove(key);
            RoadItem line = (RoadItem) blockCache.get(key);
            if (line == null) {
                // The block is stored, but its key is still marked failed when map.tiles no
                // longer holds it.
                failedKeys.add(key);
            }
            // The && binds first. A refresh follows when the stored line intersects the view, or
            // when the store's version for newVersion rose past the value read before the put, as
            // from 4 to 5.
            if (line != null && line.intersects || store.getVersion(newVersion) > currentVersion) {
                map.scheduleRefresh();
            }
            map.requestTiles();
        }
    }

}
