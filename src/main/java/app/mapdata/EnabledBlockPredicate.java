/*
 * Passes only those road items whose intersects flag is set, as a Predicate over untyped objects.
 */
package app.mapdata;

import java.util.function.Predicate;

public final class EnabledBlockPredicate implements Predicate {
    public EnabledBlockPredicate() {
    }

    @Override
    public final boolean test(Object obj) {
        return this.isIntersecting((RoadItem) obj);
    }

    private boolean isIntersecting(RoadItem item) {
        return item.intersects;
    }
}
