/*
 * Produces one region tile block for a request. The block comes from memory or disk. A disk copy
 * validated within 15 seconds is reused without a request. Otherwise the tile is requested from
 * "maps/region" with the cached hash, so an unchanged tile can come back as notModified.
 * Non-truncated new content either sets `doneFlag` or queues a `DeferredTask` on the worker pool.
 * The result is always wrapped in a fresh `CachedBlock`.
 */
package app.mapdata;

import android.os.SystemClock;

import app.maps.support.ApiHandler;
import app.maps.support.ApiRequest;
import app.cache.CacheStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/** Loads one region block from memory or disk, revalidating it over HTTP when needed. */
public final class RegionFetchTask implements ApiHandler {
        public final OfflineRoadCache owner;
        public final RoadItem request;
        public final CachedBlock cachedBlock;
        public final String regionKey;
        public final long timestamp;
        public final Map params;
        public final boolean forceStore;
        public final AtomicBoolean doneFlag;
        public final String version;

        public RegionFetchTask(OfflineRoadCache owner, RoadItem request, CachedBlock cachedBlock, String regionKey, long timestamp, HashMap params, boolean forceStore, AtomicBoolean doneFlag, String version) {
                this.owner=owner;
                this.request=request;
                this.cachedBlock=cachedBlock;
                this.regionKey=regionKey;
                this.timestamp=timestamp;
                this.params=params;
                this.forceStore=forceStore;
                this.doneFlag=doneFlag;
                this.version=version;
        }

        @Override
        public Object fetchInfo(ApiRequest apiRequest) throws JSONException {
                OfflineRoadCache cache=owner;
                cache.traceLog("worker", request.cacheKey);
                CachedBlock block=cachedBlock;
                String key=regionKey;
                CacheStore regionCache=cache.tileCache;
                String tileKey=request.cacheKey;
                // The memory block is preferred. Without one, the disk entry under this region key
                // is read.
                JSONObject cached=block==null?regionCache.read(regionCache.keyFor(key, tileKey), key, null):block.json;
                long now=System.currentTimeMillis();
                // Reuse a disk block validated within the last 15 seconds without a request.
                JSONObject response=block==null&&cache.requestClient.expiresAtMillis()>now+5000L&&cached!=null&&now-cached.optLong("_validatedAt", 0)>=0&&now-cached.optLong("_validatedAt", 0)<15000L&&TileCache.isVersionFresh(cached, timestamp)?cached:null;
                if(response==null) {
                        if(cached==null)
                                cached=regionCache.read(regionCache.keyFor("latest", tileKey), null, null);
                        String hash=cached==null?"":cached.optString("contentHash");
                        if(!hash.isEmpty())
                                params.put("cachedHash", hash);
                        cache.traceLog("http", tileKey);
                        JSONObject fetched;
                        try {
                                fetched=cache.requestClient.request("maps/region", params, null, apiRequest);
                        } finally {
                                cache.traceLog("http-end", tileKey);
                        }
                        if(fetched.optBoolean("notModified")) {
                                // A notModified reply must echo the same non-empty content hash;
                                // anything else fails the fetch.
                                if(hash.isEmpty()||!hash.equals(fetched.optString("contentHash")))
                                        throw new JSONException("Invalid block revalidation");
                                String version=fetched.getString("datasetVersion");
                                // Here `cached` is the memory block's JSON. An unchanged dataset
                                // version returns that block with a new time and skips the store
                                // step below.
                                if(block!=null&&version.equals(cached.optString("datasetVersion"))) {
                                        return new CachedBlock(block, SystemClock.elapsedRealtime());
                                }
                                // Otherwise the reply is a shallow copy of the cached JSON,
                                // carrying the server's dataset version and generation time.
                                response=new JSONObject();
                                Iterator<String> keys=cached.keys();
                                while(keys.hasNext()) {
                                        String next=keys.next();
                                        response.put(next, cached.get(next));
                                }
                                response.put("datasetVersion", version).put("generatedAt", fetched.opt("generatedAt"));
                        } else {
                                response=fetched;
                        }
                        // Truncated responses are neither flagged nor stored. With `forceStore`
                        // only `doneFlag` is set; otherwise a `DeferredTask` is queued.
                        if(!response.optBoolean("truncated")) {
                                if(forceStore) {
                                        doneFlag.set(true);
                                } else {
                                        cache.workerPool.execute(new DeferredTask(cache, key, request, response, version, 0));
                                }
                        }
                }
                // The disk-reuse path also ends here with a new block carrying the request tile's
                // bounds.
                return new CachedBlock(response, request.tile.bounds, SystemClock.elapsedRealtime());
        }

}
