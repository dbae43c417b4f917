/*
 * Immutable route: polyline, steps, totals, per-segment moving times, per-node entry delays,
 * junction indices and a routing revision. The public constructor sets the revision to "".
 * withRoutingRevision builds a copy that shares the same lists and has a new revision.
 * remainingSeconds picks between per-segment summing and scaling the total duration.
 */
package cn.zalleno.mapsdk.api;

import java.util.List;

public final class ZallenoRoute {
    private final List<ZallenoLatLng> geometry;
    private final List<ZallenoRouteStep> steps;
    private final double distanceMeters;
    private final long durationSeconds;
    private final List<Double> movingSeconds;
    private final List<Double> entryDelays;
    private final List<Integer> junctionIndices;
    private final String routingRevision;

    public ZallenoRoute(List<ZallenoLatLng> geometry, List<ZallenoRouteStep> steps, double distanceMeters,
            long durationSeconds, List<Double> movingSeconds, List<Double> entryDelays, List<Integer> junctionIndices) {
        this(geometry, steps, distanceMeters, durationSeconds, movingSeconds, entryDelays, junctionIndices, "");
    }

    private ZallenoRoute(List<ZallenoLatLng> geometry, List<ZallenoRouteStep> steps, double distanceMeters,
            long durationSeconds, List<Double> movingSeconds, List<Double> entryDelays, List<Integer> junctionIndices,
            String routingRevision) {
        this.geometry = geometry;
        this.steps = steps;
        this.distanceMeters = distanceMeters;
        this.durationSeconds = durationSeconds;
        this.movingSeconds = movingSeconds;
        this.entryDelays = entryDelays;
        this.junctionIndices = junctionIndices;
        this.routingRevision = routingRevision;
    }

    public List<ZallenoLatLng> getGeometry() { return geometry; }

    public List<ZallenoRouteStep> getSteps() { return steps; }

    public double getDistanceMeters() { return distanceMeters; }

    public long getDurationSeconds() { return durationSeconds; }

    public List<Double> getMovingSeconds() { return movingSeconds; }

    public List<Double> getEntryDelays() { return entryDelays; }

    public List<Integer> getJunctionIndices() { return junctionIndices; }

    public String getRoutingRevision() { return routingRevision; }

    public ZallenoRoute withRoutingRevision(String revision) {
        return new ZallenoRoute(geometry, steps, distanceMeters, durationSeconds, movingSeconds, entryDelays,
                junctionIndices, revision);
    }

    // Seconds left from the matched segment: its remaining share plus the following segments and
    // node delays; without per-segment times the route's average speed is used.
    public long remainingSeconds(int anchorIndex, double segmentRemainingFraction, double remainingMeters) {
        // Per-segment times are used only when there is exactly one per geometry segment (points
        // minus one) and anchorIndex names one of them; otherwise the proportional fallback runs.
        if (movingSeconds.size() != geometry.size() - 1 || anchorIndex < 0 || anchorIndex >= movingSeconds.size()) {
            if (distanceMeters <= 0.0) return 0L;
            // The share of distance left, capped at 1, times the total duration, rounded up. For
            // example 900 s over 3000 m with 1500 m left gives 450 s; a zero or negative route
            // distance gives 0.
            return (long) Math.ceil(durationSeconds * Math.min(1.0, remainingMeters / distanceMeters));
        }
        // Only the unfinished share of the anchor segment counts, and its own entry delay is
        // skipped. For example segments {10,20,30}, delays {0,5,5}, anchor 0 at fraction 0.5 gives
        // 5+20+5+30+5 = 65.
        double seconds = movingSeconds.get(anchorIndex) * segmentRemainingFraction;
        for (int i = anchorIndex + 1; i < movingSeconds.size(); i++) {
            seconds += movingSeconds.get(i);
            // entryDelays may be shorter than movingSeconds, and missing delays count as zero.
            if (i < entryDelays.size()) seconds += entryDelays.get(i);
        }
        return (long) Math.ceil(seconds);
    }
}
