/*
 * Holds one decoded tile's JSON, bounds and a load time, together with the weight and byte
 * estimates that `TileCache.evict` subtracts when dropping it. One constructor computes the
 * estimates from the JSON. The other reuses a source block's JSON, bounds and estimates with a new
 * time, which `RegionFetchTask` uses when a memory block revalidates unchanged.
 */
package app.mapdata;

import org.json.JSONArray;
import org.json.JSONObject;

/** Decoded tile JSON held by the in-memory cache, plus its estimated weight and size. */
public final class CachedBlock {
        public final JSONObject json;
        public final double[] bounds;
        /**
         * Caller-supplied clock value; `TileCache.isFresh` treats the block as fresh for 15000 ms
         * after it, and `RegionFetchTask` supplies `SystemClock.elapsedRealtime()`.
         */
        public final long timestamp;
        public final int weight;
        public final long sizeBytes;

        /** Copies another block, replacing only its timestamp. */
        public CachedBlock(CachedBlock source, long now) {
                json=source.json;
                bounds=source.bounds;
                timestamp=now;
                weight=source.weight;
                sizeBytes=source.sizeBytes;
        }

        /** Estimates the block's weight from its feature arrays. */
        public CachedBlock(JSONObject json, double[] bounds, long now) {
                this.json=json;
                this.bounds=bounds;
                timestamp=now;
                // Weight starts at 1. Each array entry adds 32, each "points" element adds 2, and
                // a "geometry" object adds a quarter of its serialized length. Example: one road
                // with 10 points and no geometry gives 1+32+20=53.
                int count=1;
                // Estimate decoded object overhead from retained coordinate and geometry arrays.
                for(String key:new String[]{"roads", "buildings", "pois", "waters", "areas"}) {
                        JSONArray array=json.optJSONArray(key);
                        if(array==null)
                                continue;
                        for(int i=0; i<array.length(); ++i) {
                                JSONObject item=array.optJSONObject(i);
                                count+=32;
                                // Non-object entries still add their 32 before being skipped.
                                if(item==null)
                                        continue;
                                JSONArray points=item.optJSONArray("points");
                                if(points!=null) {
                                        count+=points.length()*2;
                                }
                                JSONObject geometry=item.optJSONObject("geometry");
                                if(geometry!=null) {
                                        count+=geometry.toString().length()/4;
                                }
                        }
                }
                weight=count;
                // Computed independently of `weight`; `TileCache.evict` bounds the total of these
                // against 8388608.
                sizeBytes=TileCache.estimateSize(json);
        }

}
