/*
 * Selects tile requests of a different kind from the target that are not fresh in memory, not in
 * flight and past their backoff time.
 */
package app.mapdata;

import java.util.function.Predicate;

/** Selects tile requests of another kind that are neither fresh, in flight nor backed off. */
public final class StaleTilePredicate implements Predicate<RoadItem> {
        public final OfflineRoadCache owner;
        public final RoadItem target;
        public final long timestamp;

        public StaleTilePredicate(OfflineRoadCache owner, RoadItem target, long timestamp) {
                this.owner=owner;
                this.target=target;
                this.timestamp=timestamp;
        }

        @Override
        public boolean test(RoadItem task) {
                OfflineRoadCache cache=owner;
                // When the target intersects, only intersecting tasks qualify. The same
                // `timestamp` drives both freshness and backoff, and a key with no backoff entry
                // passes for any non-negative timestamp.
                return !task.kind.equals(target.kind)&&(task.intersects||!target.intersects)&&!cache.tileStore.isFresh(task.cacheKey, timestamp)&&!cache.inFlight.containsKey(task.cacheKey)&&timestamp>=(Long)cache.backoffUntil.getOrDefault(task.cacheKey, 0L);
        }

}
