/*
 * Tracks signal timing: a true sample clears the pending mark and sets lossStartMillis if it is
 * unset. False samples set the pending mark and reset lossStartMillis once 20 s have passed since
 * that mark. The fields start at 0, not -1, so before any true sample the 20 s check measures from
 * time 0.
 */
package cn.zalleno.mapsdk.internal;

public final class GpsSignalTimer {
    public long pendingSinceMillis;
    public long lastFixMillis;
    public long lossStartMillis;

    public final void onSignal(boolean bl, long l) {
        if (bl) {
            this.pendingSinceMillis = -1L;
            if (this.lossStartMillis < 0L) {
                this.lossStartMillis = l;
            }
            return;
        }
        if (this.pendingSinceMillis < 0L) {
            this.pendingSinceMillis = l;
        }
        if (l - this.pendingSinceMillis >= 20_000L) {
            this.lossStartMillis = -1L;
        }
    }
}
