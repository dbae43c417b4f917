package app.location;

import android.os.SystemClock;

import app.search.SearchSession;
import app.tracking.DispatchAdapter;

public final class LastFixCache
{
    public final DispatchAdapter config;
    public LocationFix lastFix;
    public long lastFixMillis;
    public SearchSession session;
    public long generation;
    public long retryAtMs;
    public boolean inFlight;

    public LastFixCache(DispatchAdapter config) {
        this.config = config;
    }

    /**
     * Copies the source of the last fix onto the candidate when the last fix is at most 60 s old
     * and within 30 m; otherwise marks the candidate as pending.
     */
    public final LocationFix reuseRecentFix(LocationFix candidate) {
        // Age is measured with elapsedRealtime, so lastFixMillis must come from that clock. An
        // error candidate has NaN coordinates, the distance becomes NaN, and the test fails.
        if (lastFix != null &&
                SystemClock.elapsedRealtime() - lastFixMillis <= 60_000L &&
                GeoTrack.distance(lastFix, candidate) <= 30.0d) {
            return candidate.copyWithSource(lastFix.sourceInfo, lastFix.state);
        }
        // For an error candidate, copyWithSource returns it unchanged, so it is never marked
        // pending.
        return candidate.copyWithSource(null, "pending");
    }
}
