/*
 * Tests whether a road item's cached block still matches the content hash recorded for it in a
 * MapPayload. An item with no cached block passes, while a cached block with an empty or different
 * hash fails.
 */
package app.mapdata;

import java.util.function.Predicate;

public final class ContentHashPredicate implements Predicate {
    public final OfflineRoadCache map;
    public final MapPayload state;

    public ContentHashPredicate(OfflineRoadCache map, MapPayload state) {
        this.map = map;
        this.state = state;
    }

    @Override
    public final boolean test(Object obj) {
        RoadItem item = (RoadItem) obj;
        return matchesHash(item);
    }

    private boolean matchesHash(RoadItem item) {
        OfflineRoadCache map = this.map;
        String key = item.cacheKey;
        CachedBlock block = map.tileStore.get(key);
        if (block != null) {
            String hash = block.json.optString("contentHash");
            MapPayload state = this.state;
            if (hash.isEmpty() || !hash.equals(state.detailHashes.get(item.cacheKey))) {
                return false;
            }
        }
        return true;
    }
}
