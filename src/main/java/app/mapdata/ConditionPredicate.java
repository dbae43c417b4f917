package app.mapdata;

import java.util.function.Predicate;

/**
 * Predicate chosen by kind. Kinds 0 to 4 expect an OfflineRoadCache payload, and the default
 * expects a RoadItem. A mismatched argument type throws ClassCastException.
 */
public final class ConditionPredicate implements Predicate {
    public final int kind;
    public final Object payload;

    public ConditionPredicate(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public boolean test(Object arg) {
        switch (kind) {
            case 0:
                RoadItem task = (RoadItem) arg;

                // Road tiles that already have a request in flight
                return OfflineRoadCache.isSettledGap(task) &&
                        ((OfflineRoadCache) payload).inFlight.containsKey(task.cacheKey);
            case 1:
                RoadItem tile = (RoadItem) arg;

                // Intersecting detail tiles not yet in the memory cache
                return tile.intersects &&
                        tile.kind.equals("details") &&
                        ((OfflineRoadCache) payload).tileStore.get(tile.cacheKey) == null;
            // Presence only. Stale blocks still match.
            case 2:
                String key = (String) arg;
                return (((OfflineRoadCache) payload).tileStore.get(key) != null);
            case 3: // Checks the tile's zoom:details:id:style2 key against the dropped tiles
                ViewportState view = (ViewportState) arg;
                return ((OfflineRoadCache) payload).droppedTiles.contains(
                        ((OfflineRoadCache) payload).detailZoom + ":details:" + view.id + ":style2"
                );
            // Empty keys never match. Other keys match when they are neither visible nor
            // prefetched.
            case 4:
                String cacheKey = (String) arg;

                return !cacheKey.isEmpty()
                        && !((OfflineRoadCache) payload).tiles.containsKey(cacheKey)
                        && !(((OfflineRoadCache) payload).prefetchTiles.containsKey(cacheKey));
            // Matches cache keys containing the payload's kind between colons, such as ":roads:".
            default:
                return ((String) arg).contains(":" + (String) ((RoadItem) payload).kind + ":");
        }
    }
}
