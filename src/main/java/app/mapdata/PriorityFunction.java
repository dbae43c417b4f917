package app.mapdata;

import java.util.function.ToIntFunction;

/** Ranks requests: visible intersecting tiles first, then other visible tiles, then the rest. */
public final class PriorityFunction implements ToIntFunction<RoadItem> {
        public final OfflineRoadCache owner;

        public PriorityFunction(OfflineRoadCache owner) {
                this.owner=owner;
        }

        @Override
        public int applyAsInt(RoadItem task) {
                // Lower ranks run first. Non-visible tiles all rank 2 whether or not they
                // intersect.
                return owner.tiles.containsKey(task.cacheKey)?(task.intersects?0:1):2;
        }

}
