/*
 * Matches map entries whose Long value is at or before the cutoff, so removeIf drops them.
 * SegmentLockTracker uses it to clear cooldowns that have ended.
 */
package cn.zalleno.mapsdk.internal;

import java.util.Map;
import java.util.function.Predicate;

public final class ExpiredEntryPredicate implements Predicate {
    public final long cutoffMillis;

    @Override
    public final boolean test(Object object) {
        Map.Entry entry = (Map.Entry) object;
        Long value = (Long) entry.getValue();
        return value <= this.cutoffMillis;
    }

    public ExpiredEntryPredicate(long predicate) {
        super();
        this.cutoffMillis = predicate;
    }
}
