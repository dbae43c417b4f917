package cn.zalleno.mapsdk.internal;

import java.util.HashMap;
import java.util.HashSet;

public final class SegmentLockTracker {
    public long startMillis;
    public double lastScore = -1.0;
    public final HashMap cooldownUntil = new HashMap();
    public final HashSet lockedSegments = new HashSet();
    public Long currentSegment;

    /**
     * Returns a new set of locked, cooling and current ids. A current segment held 30 s or more is
     * first released into cooldown.
     */
    public final HashSet activeSegments(long l) {
        if (this.currentSegment != null && l - this.startMillis >= 30_000L) {
            this.releaseCurrent(false, l);
        }
        // Cooldowns ending at or before l are dropped. A segment released at 10_000 is gone from
        // 15_000.
        this.cooldownUntil.entrySet().removeIf(new ExpiredEntryPredicate(l));
        HashSet<Long> active = new HashSet(this.lockedSegments);
        active.addAll(this.cooldownUntil.keySet());
        if (this.currentSegment != null) {
            active.add(this.currentSegment);
        }
        return active;
    }

    /**
     * When bl is true the segment is locked for good; otherwise it gets a 5 s cooldown. Current
     * and score are always reset.
     */
    public final void releaseCurrent(boolean bl, long l) {
        if (this.currentSegment != null) {
            if (bl) {
                this.lockedSegments.add(this.currentSegment);
            } else {
                this.cooldownUntil.put(this.currentSegment, l + 5_000L);
            }
        }
        this.currentSegment = null;
        this.lastScore = -1.0;
    }
}
