/*
 * Tracks one active warning id and which ids count as recent. finish moves the active id into
 * lockedSegments when confirmed, or into a 5 s cooldown otherwise. recentWarnings returns the
 * locked, cooling and active ids together.
 */
package cn.zalleno.mapsdk.internal;

import java.util.HashMap;
import java.util.HashSet;

public final class SegmentLockTracker {
    public long startedAt;
    public double requestId = -1.0;
    public final HashMap cooldownUntil = new HashMap();
    public final HashSet lockedSegments = new HashSet();
    public Long activeWarningId;

    public final HashSet recentWarnings(long l) {
        // An active warning 30 s or more past startedAt is finished as unconfirmed, so it enters
        // cooldown before the set is built.
        if (this.activeWarningId != null && l - this.startedAt >= 30_000L) {
            this.finish(false, l);
        }
        // Cooldowns ending at or before l are dropped. For example, an id finished at 1000 ends at
        // 6000 and is gone from a call at 6000.
        this.cooldownUntil.entrySet().removeIf(new ExpiredEntryPredicate(l));
        HashSet<Long> active = new HashSet(this.lockedSegments);
        active.addAll(this.cooldownUntil.keySet());
        if (this.activeWarningId != null) {
            active.add(this.activeWarningId);
        }
        return active;
    }

    public final void finish(boolean bl, long l) {
        if (this.activeWarningId != null) {
            if (bl) {
                this.lockedSegments.add(this.activeWarningId);
            } else {
                this.cooldownUntil.put(this.activeWarningId, l + 5_000L);
            }
        }
        this.activeWarningId = null;
        this.requestId = -1.0;
    }
}
