package progress;

/** Off-route episode of a navigation: plausible distance driven while off the route (-1 times mean none). */
public final class ProgressTracker {
    public long lastTimeMs = -1L;
    public long onRouteSince = -1L;
    public long offRouteSince = -1L;
    public double lastLat, lastLon, lastSpeed, lastHeading;
    public double offRouteDistance;

    public void reset() {
        lastTimeMs = -1L;
        onRouteSince = -1L;
        offRouteSince = -1L;
        offRouteDistance = 0.0;
    }
}
