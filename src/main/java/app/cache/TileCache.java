package app.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import app.mapdata.CacheEntry;

/**
 * The viewport loader's response caches, chosen by kind: 4 keeps detail tiles in a
 * LinkedHashMap of CachedResponse by key, 5 keeps region responses in an ArrayList of CacheEntry,
 * oldest first. Whoever adds or removes entries keeps totalSize in step.
 */
public final class TileCache {
    public final int kind;
    public final Object entries;
    public int totalSize;

    public TileCache(int kind, byte unused) {
        this.kind = kind;
        this.entries = kind == 4 ? new LinkedHashMap<>() : new ArrayList<>();
    }

    /**
     * The newest region response of this version and zoom whose bounds contain bbox and that is
     * under 15 s old, or null.
     */
    public JSONObject getRegion(String version, int zoom, double[] bbox, long now) {
        ArrayList<CacheEntry> list = (ArrayList<CacheEntry>) entries;
        for (int i = list.size() - 1; i >= 0; i--) {
            CacheEntry entry = list.get(i);
            if (entry.key.equals(version) && entry.zoom == zoom && now - entry.timestamp < 15000L
                    && entry.bbox[0] <= bbox[0] && entry.bbox[1] <= bbox[1] && entry.bbox[2] >= bbox[2] && entry.bbox[3] >= bbox[3])
                return entry.response;
        }
        return null;
    }
}
