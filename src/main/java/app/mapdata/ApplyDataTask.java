/*
 * Decides whether a payload built from the offline cache may become the cache's shown snapshot,
 * then publishes it. A task is dropped unless its requestId still equals the cache epoch. It then
 * picks the fresh payload or the previous one. For detail payloads on a ready, clean viewport, it
 * checks the payload's hashes against the road tiles in memory. A long list of view, generation,
 * version and expiry conditions must all pass before `lastSnapshot` is replaced and its expiry is
 * rescheduled on the main handler. A build queued while this task was pending runs last, whether
 * or not anything was published.
 */
package app.mapdata;

import android.content.SharedPreferences;
import android.os.Handler;

import app.routing.RouteEngine;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Publishes a cache-built payload for a road-viewport request. */
public final class ApplyDataTask implements Runnable {
        public final OfflineRoadCache owner;
        public final long requestId;
        public final MapPayload payload;
        /**
         * Dataset stamp the payload was built against; it is compared with the stored "roadStamp"
         * preference both before choosing and again before publishing detail.
         */
        public final String stamp;
        public final MapPayload previous;
        /**
         * Compared with the cache generation. A match lets the payload publish even when its
         * bounds do not contain the viewport.
         */
        public final long timestamp;
        public final boolean hasChanged;
        public final String key;

        /** Binds cache work to the owner generation that started it. */
        public ApplyDataTask(OfflineRoadCache owner, long requestId, MapPayload payload, String stamp, MapPayload previous, long timestamp, boolean hasChanged, String key) {
                this.requestId=requestId;
                this.owner=owner;
                this.payload=payload;
                this.stamp=stamp;
                this.previous=previous;
                this.timestamp=timestamp;
                this.hasChanged=hasChanged;
                this.key=key;
        }

        /** Shows the fresh or previous payload when it still matches the current view and dataset. */
        @Override
        public void run() {
        OfflineRoadCache cache=owner;
        // A stale or closed-cache task returns before clearing `running`, so only the task for the
        // current epoch resets that flag.
        if(requestId!=cache.epoch||!cache.active||cache.closed) return;
        cache.running=false;

        MapPayload fresh=payload;
        SharedPreferences local=cache.prefs;
        // A missing "roadStamp" preference compares against the default. A null fresh payload
        // makes `sameDataset` false, so `previous` is chosen.
        boolean sameDataset=fresh!=null&&stamp.equals(local.getString("roadStamp",""));
        LinkedHashMap visible=cache.tiles;
        // `allMatch` on an empty stream is true. With no tiles accepted by
        // `EnabledBlockPredicate`, `viewportCurrent` therefore reduces to `sameDataset` and
        // `hasPendingRoads()`.
        boolean viewportCurrent=sameDataset&&cache.hasPendingRoads()&&visible.values().stream().filter(new EnabledBlockPredicate()).allMatch(new ContentHashPredicate(cache,fresh));
        // Fresh wins when the dataset matches and the viewport is not ready, is dirty, or is
        // current; otherwise `previous` is used, and it may be null.
        MapPayload chosen=sameDataset&&(!cache.viewportReady||cache.viewportDirty||viewportCurrent)?fresh:previous;
        TileCache store=cache.tileStore;
        // Compare the visible road tiles in memory with the road hashes the payload was built from.
        boolean bufferedDetail=false;
        if(chosen!=null&&chosen.hasDetails&&cache.viewportReady&&!cache.viewportDirty){
        boolean matched=false;
        // Only intersecting "roads" tiles count. Once a missing block finds its key in
        // `roadHashes`, `matched` stays true through later missing blocks. Example: tile A is
        // cached with an equal hash, then tile B is absent with no road hash, so the result is
        // true. Any empty or unequal hash forces false and stops the loop, and with no qualifying
        // tiles the result is false.
        for(RoadItem task:(Collection<RoadItem>)visible.values()){
        if(!task.intersects||!task.kind.equals("roads"))continue;
        String tileKey=task.cacheKey;
        CachedBlock block=store.get(tileKey);
        if(block==null){
        matched|=chosen.roadHashes.containsKey(tileKey);
        continue;
        }
        JSONObject json=block.json;
        JSONArray roads=json.optJSONArray("roads");
        if(roads==null||roads.length()<=0)continue;
        String hash=json.optString("contentHash");
        if(hash.isEmpty()||!hash.equals(chosen.detailHashes.get(tileKey))){
        matched=false;
        break;
        }
        matched=true;
        }
        bufferedDetail=matched;
        }
        // Inner checks use `break publish` to abandon publishing; control still reaches the rerun
        // check after this block.
        publish:
        if(chosen!=null&&OfflineRoadCache.matchesZoom(chosen,cache.zoom)){
        // Every condition must hold: the current generation or bounds containing the viewport,
        // some change, not paused, a request id that differs from the generation (or a hash
        // match), a key equal to the cache version, a time before both the payload expiry and the
        // cache expiry, and a viewport that is dirty or not fully loaded.
        if((timestamp==cache.generation||chosen.bounds!=null&&RouteEngine.containsBounds(chosen.bounds,cache.viewport))
        &&(hasChanged||!cache.viewportReady||cache.lastGeneration!=cache.generation||bufferedDetail||viewportCurrent)
        &&(!cache.paused||!cache.viewportReady||cache.lastResponse==null)
        &&(cache.lastRequestId!=cache.generation||bufferedDetail)
        &&key.equals(cache.version)&&System.currentTimeMillis()<Math.min(chosen.timestamp,cache.expires)
        &&(cache.viewportDirty||!cache.allTilesLoaded())){
        MapPayload shown=cache.lastSnapshot;
        // When the shown snapshot already has this key, nothing is replaced and only the expiry is
        // rescheduled.
        if(shown==null||!shown.key.equals(chosen.key)){
        boolean hasDetails=chosen.hasDetails;
        if(hasDetails){
        // The stamp is re-read here, so a dataset switch after choosing blocks detail. On a clean,
        // ready viewport with covered road area, detail also needs the hash match from above.
        if(!stamp.equals(local.getString("roadStamp",""))
        ||cache.viewportReady&&!cache.viewportDirty&&cache.coveredRoadArea()!=0.0&&!bufferedDetail)
        break publish;
        MapPayload current=cache.lastSnapshot;
        // A detail payload may not replace a shown non-detail snapshot that overlaps the viewport.
        if(current!=null&&!current.hasDetails&&RouteEngine.overlapArea(current.bounds,cache.viewport)!=0.0)
        break publish;
        }
        cache.lastSnapshot=chosen;
        if(chosen==fresh)cache.traceLog("cached-detail-view","");
        if(hasDetails) {
                cache.traceLog("cached-roads","");
        } else {
                JSONObject data=chosen.data;
                JSONArray areas=data.optJSONArray("areas");
                // `getVersion` returns -1 unless `datasetVersion` is the store's active key, and
                // -1 makes `isVersionFresh` true. Areas are therefore emptied only when the active
                // area version exceeds the data's.
                if(areas!=null&&areas.length()!=0&&!TileCache.isVersionFresh(data, store.getVersion(data.optString("datasetVersion")))) {
                        // A copy of the data with stale areas emptied is shown instead.
                        try {
                                // The copy is shallow: every key except "areas" shares its value
                                // with `chosen.data`. The shown snapshot becomes a new payload
                                // with the same key, bounds, timestamp and hash maps.
                                JSONObject trimmed=new JSONObject();
                                Iterator<String> keys=data.keys();
                                while(keys.hasNext()) {
                                        String next=keys.next();
                                        if(!next.equals("areas"))
                                                trimmed.put(next, data.get(next));
                                }
                                trimmed.put("areas", new JSONArray()).put("areasTruncated", false);
                                cache.lastSnapshot=new MapPayload(chosen.key, chosen.bounds, chosen.timestamp, trimmed, chosen.roadHashes, chosen.detailHashes);
                        } catch(JSONException e) {
                                throw new IllegalStateException(e);
                        }
                }
        }
        Handler handler=cache.mainHandler;
        ViewUpdateTask expiry=cache.lazyTask;
        // Removing first keeps at most one expiry queued. A timestamp already past is clamped to a
        // zero delay, while one 2000 ms ahead posts with a 2000 ms delay.
        handler.removeCallbacks(expiry);
        if(cache.lastSnapshot!=null) handler.postDelayed(expiry,Math.max(0L, cache.lastSnapshot.timestamp-System.currentTimeMillis()));
        }}
}
        // The flag is cleared before building, so a request made during `maybeBuildSnapshot` can
        // set it again.
        if(cache.rerunPending){cache.rerunPending=false;cache.maybeBuildSnapshot();}
        }

}
