/*
 * Holds the detail level currently in effect and the rules for changing it. updateMode accepts a
 * level at or above the current one at once. A lower level must stay pending for 30 s and show
 * enough score gain before it replaces the current one.
 */
package cn.zalleno.mapsdk.internal;

public final class ModeTransitionState {
    public final double minSpeed;
    public final double scale;
    public final long createdAtMillis;
    public long firstSeenMillis = -1L;
    public long lastSeenMillis = -1L;
    public long lastUpdateMillis = -1L;
    public long windowStartMillis;
    public long lastFixMillis = -1L;
    public double averageScore;
    public double latestScore;
    public boolean enabled;
    public double speedSum;
    public DetailLevel currentMode = DetailLevel.BALANCED;
    public DetailLevel pendingMode;
    public long pendingSinceMillis = -1L;
    public double scoreAtPending;

    public ModeTransitionState(double d, double d2, long l) {
        this.createdAtMillis = l;
        this.minSpeed = d;
        this.scale = d2;
    }

    public final void updateMode(DetailLevel detailLevel, long l) {
        // Nothing changes until enabled is true and a level is given.
        if (!this.enabled || detailLevel == null) {
            return;
        }
        if (detailLevel.ordinal() >= this.currentMode.ordinal()) {
            this.currentMode = detailLevel;
            this.pendingMode = null;
            return;
        }
        // A new lower candidate restarts the 30 s timer and records the score from which gain is
        // measured. Repeating the same candidate keeps the timer running.
        if (detailLevel != this.pendingMode) {
            this.pendingMode = detailLevel;
            this.pendingSinceMillis = l;
            this.scoreAtPending = this.latestScore;
        } else if (l - this.pendingSinceMillis >= 30_000L) {
            // The required gain is 15 when scale is below 1, and 40 otherwise. For example,
            // scoreAtPending 10 and latestScore 30 is a gain of 20, which passes at scale 0.5 but
            // not at scale 1.
            double d = this.scale < 1.0 ? 15.0 : 40.0;
            if (this.latestScore - this.scoreAtPending >= d) {
                this.currentMode = detailLevel;
                this.pendingMode = null;
            }
        }
    }
}
