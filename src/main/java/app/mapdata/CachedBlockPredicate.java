package app.mapdata;

import java.util.function.Predicate;

/** Tests whether a cache key has a fresh block in the memory cache at the captured time. */
public final class CachedBlockPredicate implements Predicate<String> {
        public final OfflineRoadCache owner;
        public final long timestamp;

        public CachedBlockPredicate(OfflineRoadCache owner, long timestamp) {
                this.owner=owner;
                this.timestamp=timestamp;
        }

        @Override
        public boolean test(String source) {
                // Every key is tested against the instant captured at construction, so one pass
                // sees a consistent time.
                return owner.tileStore.isFresh(source, timestamp);
        }

}
