package app.mapdata;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// In-memory LRU cache of tile blocks, bounded by count, weight and estimated size.
public final class TileCache {
    /**
     * Access order is on, so iteration runs least-recently-used first and every get() moves the
     * key to the end.
     */
    public final LinkedHashMap<String, CachedBlock> entries=new LinkedHashMap<>(32, .75f, true);
    public Set<String> pinnedKeys=Collections.emptySet();
    /**
     * Both totals must be kept in step with entries by whoever adds blocks, because evict()
     * subtracts them.
     */
    public int weight;
    public long totalBytes;
    public String activeKey="";
    /**
     * -1 means no version is required, see isVersionFresh.
     */
    public long activeVersion=-1;

    /** Returns a cached tile block, or null when the tile has not been loaded yet. */
    public CachedBlock get(String key) {
                return entries.get(key);
        }
        /** True when the block is under 15 seconds old and, for detail blocks, its area version is current. */
        public boolean isFresh(String key, long now) {
                CachedBlock block=entries.get(key);
                // now must come from the same clock as the block timestamps. A block exactly 15000
                // ms old is already stale.
                if(block==null||now-block.timestamp>=15000L)
                        return false;
                if(key.contains(":details:")) {
                        JSONObject json=block.json;
                        // Only the active key yields a version, so details for any other dataset
                        // are fresh by age alone.
                        return isVersionFresh(json, getVersion(json.optString("datasetVersion")));
                }
                return true;
        }
        /** Returns the version recorded for the active key, or -1 for any other key. */
        public long getVersion(String areaKey) {
                return activeKey.equals(areaKey)?activeVersion:-1;
        }
        /** True when no version is required or the block's area version reaches it. */
        public static boolean isVersionFresh(JSONObject json, long current) {
                // A missing areaVersion reads as -1 and fails any required version of 0 or more.
                // With current 5, areaVersion 4 is stale.
                return current<0||(json!=null&&json.optLong("areaVersion", -1)>=current);
        }
        public void evict() {
                Iterator<Map.Entry<String, CachedBlock>> it=entries.entrySet().iterator();
                // Limits are 128 entries, weight 120000 and 8388608 bytes. If only pinned entries
                // remain, the loop ends with the cache still over a limit.
                while(it.hasNext()&&(entries.size()>128||weight>120000||totalBytes>8388608L)) {
                        Map.Entry<String, CachedBlock> entry=it.next();
                        if(pinnedKeys.contains(entry.getKey()))
                                continue;
                        weight-=entry.getValue().weight;
                        totalBytes-=entry.getValue().sizeBytes;
                        // Removal goes through the iterator so the ongoing iteration stays valid.
                        it.remove();
                }
        }
        public static boolean intersects(double[] a, double[] b) {
                // Bounds are {minX, minY, maxX, maxY}. The tests are inclusive, so tiles that only
                // touch at an edge count as intersecting.
                return a[0]<=b[2]&&a[2]>=b[0]&&a[1]<=b[3]&&a[3]>=b[1];
        }

        /** Deep-copies JSON objects and arrays; other values are returned as they are. */
        public static Object deepCopy(Object source) throws JSONException {
                if(source instanceof JSONObject) {
                        JSONObject out=new JSONObject();
                        JSONObject in=(JSONObject)source;
                        Iterator<String> keys=in.keys();
                        while(keys.hasNext()) {
                                String key=keys.next();
                                out.put(key, deepCopy(in.get(key)));
                        }
                        return out;
                }
                if(source instanceof JSONArray) {
                        JSONArray out=new JSONArray();
                        JSONArray in=(JSONArray)source;
                        for(int i=0; i<in.length(); ++i)
                                out.put(deepCopy(in.get(i)));
                        return out;
                }
                // JSONObject.NULL, strings and numbers are returned as the same instances.
                return source;
        }
        /** Estimates JVM heap retained by in-memory JSON block trees for bounded cache eviction. */
        public static long estimateSize(Object source) {
                if(source instanceof JSONObject) {
                        JSONObject object=(JSONObject)source;
                        // {"a":"xy"} estimates 64 + (64+2) + (40+4) = 174 bytes.
                        long out=64;
                        Iterator<String> keys=object.keys();
                        while(keys.hasNext()) {
                                String key=keys.next();
                                out+=64+key.length()*2L+estimateSize(object.opt(key));
                        }
                        return out;
                }
                if(source instanceof JSONArray) {
                        JSONArray array=(JSONArray)source;
                        long out=32+array.length()*8L;
                        for(int i=0; i<array.length(); ++i)
                                out+=estimateSize(array.opt(i));
                        return out;
                }
                if(source instanceof String)
                        return 40+((String)source).length()*2L;
                // Numbers, booleans and JSONObject.NULL each count 24.
                return 24;
        }

}
