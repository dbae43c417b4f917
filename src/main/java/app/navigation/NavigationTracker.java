/*
 * Turns each location sample into navigation progress for one fixed route and destination.
 * processSample drops samples that are stale or too far in the future, then filters the rest and
 * judges whether to trust them against the last trusted fix. It smooths speed, confirms heading,
 * can snap the position to a road from roadSnapState, and matches it to the route geometry for
 * remaining distance, time and instruction. Heading confirmation, destination side, drift and
 * off-route checks then shape the stored progress and a ProgressSnapshot. snapshotAt and
 * progressAt read that stored state without a new sample, and progressAt also consumes the
 * rerouteDue flag that processSample sets when the trigger detector fires.
 */
package app.navigation;

import app.delivery.ui.Strings;

import app.location.RouteFixFilter;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.mapsdk.internal.TriggerDetector;
import cn.zalleno.mapsdk.internal.LocationFilter;
import cn.zalleno.mapsdk.internal.RoadCandidate;
import cn.zalleno.mapsdk.internal.RoadSnap;
import cn.zalleno.mapsdk.internal.RoadSegment;
import cn.zalleno.mapsdk.internal.RoadSegmentIndex;
import cn.zalleno.mapsdk.internal.RouteUtils;
import cn.zalleno.mapsdk.internal.RouteAnchor;
import cn.zalleno.mapsdk.internal.RouteProgress;
import cn.zalleno.mapsdk.internal.LocationStabilizer;
import cn.zalleno.mapsdk.internal.TurnDirectionTracker;
import cn.zalleno.mapsdk.internal.HeadingState;
import cn.zalleno.mapsdk.internal.DirectionConfirmation;
import cn.zalleno.mapsdk.internal.GeoPoint;
import cn.zalleno.mapsdk.internal.FixTracker;
import cn.zalleno.mapsdk.internal.DestinationSide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Holds all per-session state in public mutable fields; processSample reads and rewrites them on
 * every accepted sample, so samples must be fed in recording order.
 */
public final class NavigationTracker {
    public final ZallenoRoute route;
    public final ZallenoLatLng destination;
    /**
     * Starts at Long.MIN_VALUE so the first sample's elapsedMillis always passes the monotonic
     * check in processSample.
     */
    public long lastSampleTime = Long.MIN_VALUE;

    public final LocationStabilizer positionSmoother = new LocationStabilizer();
    public final FixTracker filterState;
    public final LocationFilter sampleFilter;
    public final TriggerDetector stateGate;
    public final RouteFixFilter offRouteDetector;
    public final DirectionConfirmation routeState;
    public final TurnDirectionTracker turnState;
    public final RouteProgress routeProgress;
    /**
     * Set to null whenever the fix is unreliable; snapshotAt only exposes it while the fix is
     * reliable.
     */
    public RoadSnap lastSnap;
    /**
     * When null, road snapping is skipped for the sample and lastSnap becomes null, so the
     * position comes from the smoother or the raw location alone.
     */
    public RoadSegmentIndex roadSnapState;
    /**
     * Null until the first reliable sample has been processed; snapshotAt substitutes a waiting
     * placeholder in that case.
     */
    public ZallenoNavigationProgress progress;

    /**
     * Recording timestamps must strictly increase, so a duplicate timestamp is rejected just like
     * an older one.
     */
    public long lastRecordedMillis = Long.MIN_VALUE;

    /**
     * Counts consecutive samples judged to be drifting from the route; any sample without drift
     * resets it to 0, and a count of 3 forces the off-route flag.
     */
    public int offRouteCount;
    /** Set when a processed sample triggers a reroute; the next progressAt hands it on once. */
    public final java.util.concurrent.atomic.AtomicBoolean rerouteDue = new java.util.concurrent.atomic.AtomicBoolean();

    /**
     * Seeds the component objects first: NaN headings and bearings mean no value yet, and -1
     * timestamps mean unset. The route is then null-checked and validated before RouteProgress is
     * built from it.
     */
    public NavigationTracker(ZallenoRoute route, ZallenoLatLng destination) {
        FixTracker tracker = new FixTracker();
        tracker.heading = Double.NaN;
        tracker.candidateHeading = Double.NaN;
        this.filterState = tracker;
        this.sampleFilter = new LocationFilter();
        DirectionConfirmation confirmation = new DirectionConfirmation();
        confirmation.state = HeadingState.CONFIRMING;
        confirmation.referenceBearing = Double.NaN;
        this.routeState = confirmation;
        TurnDirectionTracker sideTracker = new TurnDirectionTracker();
        sideTracker.candidateDirection = sideTracker.direction = DestinationSide.UNKNOWN;
        this.turnState = sideTracker;
        TriggerDetector gate = new TriggerDetector();
        gate.candidateSinceMillis = -1L;
        gate.lastTriggerMillis = -10000L;
        gate.quietSinceMillis = -1L;
        gate.lastSampleMillis = -1L;
        gate.lastInputMillis = -1L;
        this.stateGate = gate;
        RouteFixFilter fixFilter = new RouteFixFilter();
        fixFilter.lastSampleMillis = Long.MIN_VALUE;
        fixFilter.stableSinceMillis = -1L;
        this.offRouteDetector = fixFilter;
        // A null route or destination fails here with NullPointerException before validateRoute
        // runs.
        Objects.requireNonNull(route);
        this.route = route;
        Objects.requireNonNull(destination);
        this.destination = destination;
        validateRoute(route, destination);
        this.routeProgress = new RouteProgress(route);
    }

    /**
     * Rejects routes the matcher cannot handle. The geometry and steps must be non-empty, metrics
     * finite and non-negative, and at most 500000 points. Each step index must lie in [-1,
     * size-1]; for a 10-point geometry, index 10 fails while -1 is accepted and later means the
     * last point.
     */
    public static void validateRoute(ZallenoRoute route, ZallenoLatLng destination) {
        Objects.requireNonNull(route);
        Objects.requireNonNull(destination);
        if (route.getGeometry().isEmpty() || route.getSteps().isEmpty()) {
            throw new IllegalArgumentException("Navigation route requires geometry and maneuver instructions");
        }
        // The explicit NaN test is needed because a NaN distance would pass the "< 0.0"
        // comparison.
        if (Double.isNaN(route.getDistanceMeters()) || Double.isInfinite(route.getDistanceMeters())
                || route.getDistanceMeters() < 0.0 || route.getDurationSeconds() < 0L
                || route.getGeometry().size() > 500000) {
            throw new IllegalArgumentException("Invalid navigation route metrics");
        }
        for (ZallenoRouteStep step : route.getSteps()) {
            if (step == null || step.getInstruction() == null || step.getGeometryIndex() >= route.getGeometry().size()
                    || step.getGeometryIndex() < -1) {
                throw new IllegalArgumentException("Invalid maneuver index or instruction");
            }
        }
    }

    /**
     * Builds a read-only view from the stored progress and the tracker's fix at the given time. It
     * never reports a reroute trigger and mutates no state here.
     */
    public final ProgressSnapshot snapshotAt(long elapsedMillis) {
        GeoPoint fix = this.filterState.fixAt(elapsedMillis);
        ZallenoNavigationProgress last = this.progress;
        if (last == null) {
            ZallenoRoute route = this.route;
            // Placeholder before any reliable sample: the first route point, full route distance
            // and duration, and the whole route as the distance to the next maneuver.
            last = new ZallenoNavigationProgress(route.getGeometry().get(0), route.getDistanceMeters(), route.getDurationSeconds(), "等待定位", route.getDistanceMeters(), false);
        }

        boolean reliable = fix.reliable;
        if (!reliable) {
            // An unreliable fix swaps in the unstable-signal message and clears the off-route and
            // arrival flags. It keeps the location, distances, approaching-start flag and maneuver
            // index.
            last = new ZallenoNavigationProgress(last.getLocation(), last.getRemainingMeters(), last.getRemainingSeconds(), "定位信号不稳定，请留意道路", last.getDistanceToManeuverMeters(), false, last.isApproachingStart(), false, last.getManeuverIndex());
        }

        return new ProgressSnapshot(last, fix, this.turnState.direction, this.routeState.isConfirmed(), false, reliable ? this.lastSnap : null);
    }

    /**
     * getAndSet clears the flag while reading it, so each reroute is handed out once. Two triggers
     * before a read collapse into a single true.
     */
    public final ProgressSnapshot progressAt(long elapsedMillis) {
        ProgressSnapshot snapshot = snapshotAt(elapsedMillis);
        return rerouteDue.getAndSet(false) ? new ProgressSnapshot(snapshot.progress, snapshot.point, snapshot.side,
                snapshot.headingConfirmed, true, snapshot.guidance) : snapshot;
    }

    /** Smoothed speed of the latest trusted fixes, in m/s. */
    public final double speedMps() {
        // Reset to 0.0 whenever the latest accepted sample had no usable speed, so an old value is
        // never carried across such a sample.
        return filterState.smoothedSpeed;
    }

    /**
     * Returns null for a rejected sample, otherwise a snapshot. An unreliable fix returns
     * snapshotAt's view without updating progress, arrival or off-route state.
     */
    public final ProgressSnapshot processSample(ZallenoLocationSample sample, long elapsedMillis, long nowMillis, boolean triggerEnabled) {
        Objects.requireNonNull(sample);
        Objects.requireNonNull(sample.getLocation());
        // Ignore samples that are not newer than the last one or lie too far in the future
        if (sample.getRecordedAtMillis() <= this.lastRecordedMillis || elapsedMillis < this.lastSampleTime || sample.getRecordedAtMillis() > nowMillis + 5000L) {
            return null;
        }

        // Both timestamps advance before filtering, so an accepted sample moves the window even if
        // the tracker block below skips it.
        this.lastRecordedMillis = sample.getRecordedAtMillis();
        this.lastSampleTime = elapsedMillis;
        // Every later step uses the filtered sample, not the raw one.
        ZallenoLocationSample filtered = this.sampleFilter.filter(sample);
        FixTracker tracker = this.filterState;
        // The tracker update runs only for a filtered sample newer than the tracker's last sample
        // and not more than 5 s ahead of now. Otherwise tracker state stays as it is, but snapping
        // and route matching still run.
        if ((tracker.lastSample == null || filtered.getRecordedAtMillis() > tracker.lastSample.getRecordedAtMillis())
                && filtered.getRecordedAtMillis() <= nowMillis + 5000L) {
            double accuracy = filtered.getAccuracyMeters();
            // The reference for trust checks defaults to the previous sample. It switches to the
            // last trusted sample when that one is under 5 s old and either the previous sample is
            // missing or coarser than 40 m, or the jump from the trusted one is plausible.
            ZallenoLocationSample reference = tracker.lastSample;
            if (tracker.lastTrustedSample != null && filtered.getRecordedAtMillis() - tracker.lastTrustedSample.getRecordedAtMillis() <= 5000.0) {
                if (reference != null && !(reference.getAccuracyMeters() > 40.0F)) {
                    double jump = RouteUtils.haversineDistance(tracker.lastTrustedSample.getLocation(), filtered.getLocation());
                    double tolerance = Math.max(30.0, accuracy * 3.0);
                    // Plausibility bound: speed times gap times 2, plus max(30, 3×accuracy). At 10
                    // m/s, a 2000 ms gap and 8 m accuracy, that is 40 + 30 = 70 m.
                    if (jump <= Math.max(0.0F, filtered.hasSpeed() ? filtered.getSpeedMetersPerSecond() : 0.0F)
                            * (filtered.getRecordedAtMillis() - tracker.lastTrustedSample.getRecordedAtMillis()) / 500.0 + tolerance) {
                        reference = tracker.lastTrustedSample;
                    }
                } else {
                    reference = tracker.lastTrustedSample;
                }
            }

            // A long gap invalidates the heading history
            if (tracker.lastSample != null && filtered.getRecordedAtMillis() - tracker.lastSample.getRecordedAtMillis() > 5000.0) {
                tracker.heading = Double.NaN;
                tracker.candidateHeading = Double.NaN;
                tracker.headingStreak = 0;
            }

            // A fix of 25–40 m accuracy is trusted only with a fresh, sharp reference: positive
            // accuracy of at most 40 m, recorded within 5 s. A fix of 25 m or better needs no
            // reference.
            boolean referenceFresh = accuracy <= 40.0 && reference != null && reference.getAccuracyMeters() > 0.0F
                    && reference.getAccuracyMeters() <= 40.0F
                    && filtered.getRecordedAtMillis() - reference.getRecordedAtMillis() <= 5000.0;
            boolean trusted;
            // Trust also requires finite positive accuracy and a recording time within 5 s of now
            // in either direction.
            if (!Double.isInfinite(accuracy) && !Double.isNaN(accuracy) && accuracy > 0.0 && (accuracy <= 25.0 || referenceFresh)
                    && Math.abs(nowMillis - filtered.getRecordedAtMillis()) <= 5000.0) {
                trusted = true;
            } else {
                trusted = false;
            }

            double speed;
            if (filtered.hasSpeed()) {
                speed = filtered.getSpeedMetersPerSecond();
            } else {
                speed = Double.NaN;
            }

            // Reject fixes that jump further than the reported speed allows
            if (trusted && reference != null) {
                double elapsedSeconds = (filtered.getRecordedAtMillis() - reference.getRecordedAtMillis()) / 1000.0;
                if (elapsedSeconds > 0.0 && elapsedSeconds <= 5.0) {
                    double jump = RouteUtils.haversineDistance(reference.getLocation(), filtered.getLocation());
                    double tolerance = Math.max(30.0, accuracy * 3.0);
                    double usableSpeed;
                    if (!Double.isInfinite(speed) && !Double.isNaN(speed)) {
                        usableSpeed = speed;
                    } else {
                        usableSpeed = 0.0;
                    }
                    if (jump > Math.max(0.0, usableSpeed) * elapsedSeconds * 2.0 + tolerance) {
                        trusted = false;
                    }
                }
            }

            // Speed survives only for a trusted fix with finite speed of at most 55 m/s. A finite
            // speed accuracy worse than 5 m/s also discards it; a non-finite speed accuracy keeps
            // it.
            if (trusted && !Double.isInfinite(speed) && !Double.isNaN(speed) && !(speed > 55.0)) {
                float speedAccuracy = filtered.getSpeedAccuracyMetersPerSecond();
                if (!Float.isInfinite(speedAccuracy) && !Float.isNaN(speedAccuracy)
                        && filtered.getSpeedAccuracyMetersPerSecond() > 5.0F) {
                    speed = Double.NaN;
                }
            } else {
                speed = Double.NaN;
            }

            tracker.lastTrusted = trusted;
            tracker.speedValid = !Double.isInfinite(speed) && !Double.isNaN(speed);
            if (trusted) {
                // Only trusted fixes become the next trust reference.
                tracker.lastTrustedSample = filtered;
            }

            // Decreases are blended at 0.4 old + 0.6 new, while rises and speeds under 0.5 m/s are
            // taken directly. For example, 10 then 6 gives 4 + 3.6 = 7.6. No usable speed gives 0.
            double smoothedSpeed;
            if (!Double.isInfinite(speed) && !Double.isNaN(speed)) {
                if (tracker.lastSample != null) {
                    double previousSpeed = tracker.smoothedSpeed;
                    if (!(speed > previousSpeed) && !(speed < 0.5)) {
                        smoothedSpeed = previousSpeed * 0.4 + 0.6 * speed;
                    } else {
                        smoothedSpeed = speed;
                    }
                } else {
                    smoothedSpeed = speed;
                }
            } else {
                smoothedSpeed = 0.0;
            }
            tracker.smoothedSpeed = smoothedSpeed;

            headingUpdate:
            {
                // Bearings count only from trusted fixes at 1.2 m/s or more, with a bearing
                // accuracy of at most 35° or an unknown one; a NaN speed fails the comparison.
                if (trusted && speed >= 1.2 && filtered.hasBearing()) {
                    float bearingAccuracy = filtered.getBearingAccuracyDegrees();
                    if (Float.isInfinite(bearingAccuracy) || Float.isNaN(bearingAccuracy)
                            || filtered.getBearingAccuracyDegrees() <= 35.0F) {
                        double bearing = filtered.getBearingDegrees();
                        double candidateHeading = tracker.candidateHeading;
                        int streak;
                        // The streak grows while each bearing stays within 35° of the previous
                        // candidate. For example, 90° then 100° gives a streak of 2, which
                        // confirms 100° as the heading.
                        if (!Double.isInfinite(candidateHeading) && !Double.isNaN(candidateHeading)
                                && RouteUtils.angleDifference(tracker.candidateHeading, bearing) < 35.0) {
                            streak = tracker.headingStreak + 1;
                        } else {
                            streak = 1;
                        }
                        tracker.headingStreak = streak;
                        tracker.candidateHeading = bearing;
                        tracker.candidateHeadingTime = elapsedMillis;
                        // Two consistent bearings in a row confirm the heading
                        if (streak >= 2) {
                            tracker.heading = bearing;
                            tracker.headingTime = elapsedMillis;
                            break headingUpdate;
                        }
                        // A lone bearing more than 65° away from the confirmed heading discards
                        // that heading until a new streak forms.
                        double currentHeading = tracker.heading;
                        if (!Double.isInfinite(currentHeading) && !Double.isNaN(currentHeading)
                                && RouteUtils.angleDifference(tracker.heading, bearing) > 65.0) {
                            tracker.heading = Double.NaN;
                        }
                        break headingUpdate;
                    }
                }
                // Otherwise the candidate is reset when the fix is untrusted, the speed is below
                // 0.5 m/s, or the candidate is more than 5 s old. A trusted fix with no speed
                // keeps a recent candidate.
                if (!trusted || !Double.isInfinite(speed) && !Double.isNaN(speed) && speed < 0.5
                        || elapsedMillis - tracker.candidateHeadingTime > 5000L) {
                    tracker.headingStreak = 0;
                    tracker.candidateHeading = Double.NaN;
                }
            }

            // Every accepted sample, trusted or not, becomes the last sample and sets the age
            // reported against now.
            tracker.lastSample = filtered;
            tracker.lastUpdateTime = elapsedMillis;
            tracker.sampleAgeSeconds = Math.max(0.0, (nowMillis - filtered.getRecordedAtMillis()) / 1000.0);
        }

        // The fix is read after the tracker update so it reflects this sample.
        GeoPoint fix = tracker.fixAt(elapsedMillis);
        boolean reliable = fix.reliable;
        // Without a reliable fix no snapping or matching is done, and the stored progress is left
        // unchanged.
        if (!reliable) {
            this.lastSnap = null;
            return snapshotAt(elapsedMillis);
        }

        RoadSegmentIndex index = this.roadSnapState;
        RoadSnap snap;
        if (index == null) {
            snap = null;
        } else {
            ZallenoLatLng location = filtered.getLocation();
            float sampleAccuracy;
            // Snapping is attempted only for finite accuracy in (0, 30] m; any other accuracy
            // yields an unsnapped result at the raw location.
            if (!(filtered.getAccuracyMeters() <= 0.0F) && !(filtered.getAccuracyMeters() > 30.0F)
                    && !Float.isInfinite(sampleAccuracy = filtered.getAccuracyMeters())
                    && !Float.isNaN(sampleAccuracy)) {
                RoadSnap previousSnap = index.activeIndex;
                // Continuity applies only if the last committed snap was recorded within the 8 s
                // before this sample.
                boolean recentlySnapped = previousSnap != null && previousSnap.snapped
                        && filtered.getRecordedAtMillis() > index.lastQueryMillis
                        && filtered.getRecordedAtMillis() - index.lastQueryMillis < 8000L;

                // Candidates are every long segment plus a grid neighbourhood: three rows by
                // 2×columnSpan+1 columns around the point's cell, looked up under "x:y" keys.
                Set<RoadSegment> candidates = new HashSet<>(index.longSegments);
                int column = RoadSegmentIndex.toGridIndex(location.getLongitude());
                int row = RoadSegmentIndex.toGridIndex(location.getLatitude());
                // Longitude cells shrink towards the poles, so widen the search horizontally
                int columnSpan = Math.min(50, (int) Math.ceil(1.0 / Math.max(0.02, Math.cos(Math.toRadians(location.getLatitude())))));
                for (int x = column - columnSpan; x <= column + columnSpan; x++) {
                    for (int y = row - 1; y <= row + 1; y++) {
                        List<RoadSegment> cell = (List<RoadSegment>) index.gridCells.get(x + ":" + y);
                        if (cell != null) {
                            candidates.addAll(cell);
                        }
                    }
                }

                Map<Long, RoadCandidate> bestByRoad = new HashMap<>();
                for (RoadSegment segment : candidates) {
                    // Closest point on each segment in a plane where longitude differences are
                    // scaled by cos(latitude). The fraction is clamped to [0, 1] so the result
                    // stays on the segment, and zero-length segments are skipped.
                    double cos = Math.cos(Math.toRadians(location.getLatitude()));
                    ZallenoLatLng start = segment.startPoint;
                    double segmentX = (segment.endPoint.getLongitude() - start.getLongitude()) * cos;
                    ZallenoLatLng end = segment.endPoint;
                    double segmentY = end.getLatitude() - start.getLatitude();
                    double lengthSquared = segmentY * segmentY + segmentX * segmentX;
                    if (lengthSquared == 0.0) {
                        continue;
                    }
                    double pointX = (location.getLongitude() - start.getLongitude()) * cos * segmentX;
                    double fraction = Math.max(0.0,
                            Math.min(1.0, ((location.getLatitude() - start.getLatitude()) * segmentY + pointX) / lengthSquared));
                    double startLatitude = start.getLatitude();
                    double projectedLatitude = Strings.computeBearingOffset(start, end.getLatitude(), fraction, startLatitude);
                    double startLongitude = start.getLongitude();
                    double projectedLongitude = (end.getLongitude() - start.getLongitude()) * fraction + startLongitude;
                    ZallenoLatLng projected = new ZallenoLatLng(projectedLatitude, projectedLongitude);
                    double distance = RouteUtils.haversineDistance(location, projected);
                    // A segment is kept only within min(30, max(12, 1.5×accuracy)) m; at 10 m
                    // accuracy that is 15 m.
                    if (!(distance > Math.min(30.0, Math.max(12.0, filtered.getAccuracyMeters() * 1.5)))) {
                        boolean hasSpeed = filtered.hasSpeed();
                        ZallenoRoad road = segment.road;
                        double score;
                        // With a usable bearing, the score adds 0.3 per degree of heading error to
                        // the distance. Facing 175° on a two-way segment at 0° folds the error to
                        // 5°, adding 1.5.
                        if (hasSpeed && filtered.getSpeedMetersPerSecond() >= 1.2 && filtered.hasBearing()) {
                            float bearingAccuracy = filtered.getBearingAccuracyDegrees();
                            if (Float.isInfinite(bearingAccuracy) || Float.isNaN(bearingAccuracy)
                                    || filtered.getBearingAccuracyDegrees() <= 35.0F) {
                                double headingError = RouteUtils.angleDifference(filtered.getBearingDegrees(), segment.bearing);
                                // Two-way roads may be driven in either direction
                                if (!road.isOneWay()) {
                                    headingError = Math.min(headingError, 180.0 - headingError);
                                }
                                score = headingError * 0.3 + distance;
                            } else {
                                score = distance;
                            }
                        } else {
                            score = distance;
                        }
                        // Only each road's best-scoring segment is kept, so the ranking below
                        // compares roads, not segments.
                        RoadCandidate candidate = new RoadCandidate(segment, projected, distance, score);
                        RoadCandidate existing = bestByRoad.get(road.getId());
                        if (existing == null || candidate.score < existing.score) {
                            bestByRoad.put(road.getId(), candidate);
                        }
                    }
                }

                if (bestByRoad.isEmpty()) {
                    // No road in range resets the same-road streak and produces an unsnapped
                    // result with road id -1 and NaN distance.
                    index.segmentCount = 0;
                    snap = new RoadSnap(location, -1L, Double.NaN, 0.0, false);
                } else {
                    // The nearest road is chosen before penalties; segmentCount counts consecutive
                    // samples whose nearest road was the same.
                    RoadCandidate nearest = Collections.min(bestByRoad.values(),
                            Comparator.comparingDouble((RoadCandidate entry) -> entry.score));
                    if (nearest.segment.road.getId() == index.lastRoadId) {
                        index.segmentCount++;
                    } else {
                        index.lastRoadId = nearest.segment.road.getId();
                        index.segmentCount = 1;
                    }

                    // Penalise switching to a road not connected to the recently snapped one
                    for (RoadCandidate candidate : bestByRoad.values()) {
                        if (recentlySnapped) {
                            long roadId = candidate.segment.road.getId();
                            long previousRoadId = index.activeIndex.roadId;
                            if (roadId != previousRoadId
                                    && !((Set<?>) index.linkedRoads.getOrDefault(previousRoadId, Collections.emptySet()))
                                    .contains(candidate.segment.road.getId())
                                    && (index.segmentCount < 3 || candidate != nearest || !(candidate.distance <= 5.0))) {
                                candidate.score += 18.0;
                            }
                        }
                    }

                    List<RoadCandidate> ranked = new ArrayList<>(bestByRoad.values());
                    ranked.sort(Comparator.comparingDouble((RoadCandidate entry) -> entry.score));
                    RoadCandidate best = ranked.get(0);
                    // Margin is the score gap to the runner-up, or 100 when only one road is in
                    // range.
                    double margin = ranked.size() > 1 ? ranked.get(1).score - best.score : 100.0;
                    boolean snapped;
                    // The snap is refused in four cases. One is a penalty that lets another road
                    // beat a nearest road more than 3 m closer. Another is a margin under 5. A
                    // third is a best distance over min(10, max(4, accuracy)), which is 6 m at 6 m
                    // accuracy. The last is more than 12 of non-distance score, so a penalised
                    // road always fails.
                    if (best != nearest && nearest.distance + 3.0 < best.distance || !(margin >= 5.0)
                            || !(best.distance <= Math.min(10.0F, Math.max(4.0F, filtered.getAccuracyMeters())))
                            || !(best.score - best.distance <= 12.0)) {
                        snapped = false;
                    } else {
                        snapped = true;
                    }
                    ZallenoLatLng snappedLocation = snapped ? best.point : location;
                    long roadId = best.segment.road.getId();
                    double distance = best.distance;
                    snap = new RoadSnap(snappedLocation, roadId, distance, margin, snapped);
                    // Only committed snaps refresh the continuity reference, so the 8 s window
                    // counts from the last real snap.
                    if (snapped) {
                        index.activeIndex = snap;
                        index.lastQueryMillis = filtered.getRecordedAtMillis();
                    }
                }
            } else {
                snap = new RoadSnap(location, -1L, Double.NaN, 0.0, false);
            }
        }

        this.lastSnap = snap;
        // The snapped point is used only when the smoother hands back the raw location object
        // itself (reference identity). A smoothed position takes precedence over the snap.
        ZallenoLatLng position = this.positionSmoother.filterLocation(filtered);
        if (position == filtered.getLocation()) {
            RoadSnap currentSnap = this.lastSnap;
            if (currentSnap != null && currentSnap.snapped) {
                position = currentSnap.location;
            } else {
                position = filtered.getLocation();
            }
        }

        double speedMetersPerSecond = fix.speed;
        double heading;
        // Heading feeds route matching only at 1.2 m/s or more; slower fixes leave it NaN so no
        // heading penalty applies.
        if (speedMetersPerSecond >= 1.2) {
            heading = fix.bearing;
        } else {
            heading = Double.NaN;
        }

        long recordedAt = filtered.getRecordedAtMillis();
        double accuracyMeters = filtered.getAccuracyMeters();
        RouteProgress tracking = this.routeProgress;
        ZallenoRoute trackedRoute = tracking.route;
        List<ZallenoLatLng> geometry = trackedRoute.getGeometry();
        ZallenoNavigationProgress current;
        if (geometry.isEmpty()) {
            current = new ZallenoNavigationProgress(position, 0.0, 0L, "没有可用路线", 0.0, false);
        } else {
            // Each route segment is scored by the distance to its closest point plus penalties,
            // and the lowest score becomes the anchor.
            double distanceToStart = RouteUtils.haversineDistance(position, geometry.get(0));
            if (geometry.size() != 1) {
                double bestScore = Double.POSITIVE_INFINITY;
                RouteAnchor anchor = null;
                double[] cumulative = tracking.cumulativeMeters;
                for (int i = 0; i < geometry.size() - 1; i++) {
                    ZallenoLatLng from = geometry.get(i);
                    ZallenoLatLng to = geometry.get(i + 1);
                    double fromLatitude = from.getLatitude();
                    // Local equirectangular projection in meters
                    double metersPerDegreeLongitude = Math.cos(Math.toRadians((to.getLatitude() + fromLatitude) / 2.0)) * 111320.0;
                    double segmentX = (to.getLongitude() - from.getLongitude()) * metersPerDegreeLongitude;
                    double segmentY = (to.getLatitude() - from.getLatitude()) * 110540.0;
                    double pointX = (position.getLongitude() - from.getLongitude()) * metersPerDegreeLongitude;
                    double pointY = (position.getLatitude() - from.getLatitude()) * 110540.0;
                    double lengthSquared = segmentY * segmentY + segmentX * segmentX;
                    double fraction;
                    if (lengthSquared == 0.0) {
                        fraction = 0.0;
                    } else {
                        fraction = Math.max(0.0, Math.min(1.0, (pointY * segmentY + pointX * segmentX) / lengthSquared));
                    }
                    double startLatitude = from.getLatitude();
                    double projectedLatitude = Strings.computeBearingOffset(from, to.getLatitude(), fraction, startLatitude);
                    double startLongitude = from.getLongitude();
                    double projectedLongitude = (to.getLongitude() - from.getLongitude()) * fraction + startLongitude;
                    ZallenoLatLng projected = new ZallenoLatLng(projectedLatitude, projectedLongitude);
                    double score = RouteUtils.haversineDistance(position, projected);
                    RouteAnchor candidate = new RouteAnchor(i, projected, score);
                    double expectedDistance = tracking.expectedDistance;
                    // While expectedDistance is set, mismatch costs 0.002 per metre, capped at 12,
                    // plus 12 more if more than 30 m behind. For along 500 and expected 1000 that
                    // is 1 + 12 = 13.
                    if (!Double.isInfinite(expectedDistance) && !Double.isNaN(expectedDistance)) {
                        double along = RouteUtils.haversineDistance(geometry.get(i), projected) + cumulative[i];
                        score += Math.min(12.0, Math.abs(along - tracking.expectedDistance) * 0.002)
                                + (along < tracking.expectedDistance - 30.0 ? 12 : 0);
                    }
                    if (!Double.isInfinite(heading) && !Double.isNaN(heading)) {
                        // Heading mismatch costs 1 per 6°, capped at 20, so a segment at 90° to
                        // the heading adds 15.
                        score += Math.min(20.0, RouteUtils.angleDifference(RouteUtils.bearing(geometry.get(i), geometry.get(i + 1)), heading) / 6.0);
                    }
                    // Penalise progress jumps that the distance travelled since the last match cannot explain
                    long lastMatchMillis = tracking.lastMatchMillis;
                    // Allowance is 1.8× the straight distance moved since the last match plus
                    // 2×accuracy clamped to [25, 60]. Moving 20 m at 10 m accuracy allows 61 m, so
                    // a 161 m progress jump adds (161 − 61)×0.8 = 80.
                    if (recordedAt > lastMatchMillis && lastMatchMillis > 0L && recordedAt - lastMatchMillis < 8000L
                            && tracking.lastMatchLocation != null) {
                        double along = RouteUtils.haversineDistance(geometry.get(i), projected) + cumulative[i];
                        double allowance = RouteUtils.haversineDistance(tracking.lastMatchLocation, position) * 1.8
                                + Math.max(25.0, Math.min(60.0, accuracyMeters * 2.0));
                        score += Math.min(150.0, Math.max(0.0, Math.abs(along - tracking.matchedDistance) - allowance) * 0.8);
                    }
                    // The strict comparison keeps the earliest segment on ties.
                    if (score < bestScore) {
                        anchor = candidate;
                        bestScore = score;
                    }
                }

                // A match is recorded only within 30 m of the route. Recording it clears
                // expectedDistance, so later samples are held by the jump penalty instead.
                if (recordedAt > 0L && anchor.distanceMeters <= 30.0) {
                    tracking.lastMatchMillis = recordedAt;
                    tracking.lastMatchLocation = position;
                    int anchorIndex = anchor.segmentIndex;
                    double base = cumulative[anchorIndex];
                    tracking.matchedDistance = RouteUtils.haversineDistance(geometry.get(anchorIndex), anchor.point) + base;
                    tracking.expectedDistance = Double.NaN;
                }

                // The first matched sample alone decides whether the start is already reached
                // (anchor within 25 m).
                if (!tracking.initialized) {
                    tracking.initialized = true;
                    tracking.startReached = anchor.distanceMeters <= 25.0;
                }

                // Later samples reach the start within 25 m of the first point or within 15 m of
                // the route.
                if (!tracking.startReached && (distanceToStart <= 25.0 || anchor.distanceMeters <= 15.0)) {
                    tracking.startReached = true;
                }

                if (!tracking.startReached) {
                    // Before the start, the straight distance to it is added to the route length,
                    // and time assumes 2 m/s for that leg: 300 m adds 150 s. Maneuver index -2
                    // marks this state.
                    double remaining = trackedRoute.getDistanceMeters() + distanceToStart;
                    long durationSeconds = trackedRoute.getDurationSeconds();
                    long remainingSeconds = Math.round(distanceToStart / 2.0) + durationSeconds;
                    current = new ZallenoNavigationProgress(position, remaining, remainingSeconds,
                            "请先到导航起始位置", distanceToStart, false, true, false, -2);
                } else {
                    ZallenoLatLng point = anchor.point;
                    int segmentIndex = anchor.segmentIndex;
                    int nextIndex = segmentIndex + 1;
                    // Remaining distance runs from the anchor point to the next vertex, then along
                    // every later segment.
                    double remainingMeters = RouteUtils.haversineDistance(point, geometry.get(nextIndex));
                    int firstFullIndex = segmentIndex + 2;
                    for (int k = firstFullIndex; k < geometry.size(); k++) {
                        remainingMeters += RouteUtils.haversineDistance(geometry.get(k - 1), geometry.get(k));
                    }
                    List<ZallenoRouteStep> steps = tracking.steps;
                    double offsetMeters = anchor.distanceMeters;
                    if (steps.isEmpty()) {
                        current = new ZallenoNavigationProgress(position, remainingMeters, 0L,
                                "沿当前道路继续行驶", remainingMeters, offsetMeters > 22.0);
                    } else {
                        // previousStep becomes the last step at or before the anchor segment, and
                        // nextStep the first step after it; they default to the first and last
                        // step.
                        ZallenoRouteStep previousStep = steps.get(0);
                        ZallenoRouteStep nextStep = steps.get(steps.size() - 1);
                        for (ZallenoRouteStep step : steps) {
                            if (step.getGeometryIndex() <= segmentIndex) {
                                previousStep = step;
                            }
                            if (step.getGeometryIndex() > segmentIndex) {
                                nextStep = step;
                                break;
                            }
                        }

                        int maneuverIndex;
                        // A step index of -1 points to the final route vertex.
                        if (nextStep.getGeometryIndex() < 0) {
                            maneuverIndex = geometry.size() - 1;
                        } else {
                            maneuverIndex = Math.min(nextStep.getGeometryIndex(), geometry.size() - 1);
                        }

                        ZallenoLatLng next = geometry.get(nextIndex);
                        double distanceToManeuver = RouteUtils.haversineDistance(point, next);
                        // If the maneuver lies at or before the next vertex, the loop adds
                        // nothing; the result is capped by the remaining distance further down.
                        for (int k = firstFullIndex; k <= maneuverIndex; k++) {
                            distanceToManeuver = RouteUtils.haversineDistance(geometry.get(k - 1), geometry.get(k)) + distanceToManeuver;
                        }

                        if (!(trackedRoute.getDistanceMeters() <= 0.0)) {
                            trackedRoute.getDurationSeconds();
                            trackedRoute.getDistanceMeters();
                        }

                        boolean arrived;
                        // Arrival needs no U-turn, at most 20 m remaining, the position within 25
                        // m of the route and within 30 m of the last point.
                        if (!RouteUtils.isUturn(geometry, position) && remainingMeters <= 20.0 && offsetMeters <= 25.0
                                && RouteUtils.haversineDistance(position, geometry.get(geometry.size() - 1)) <= 30.0) {
                            arrived = true;
                        } else {
                            arrived = false;
                        }

                        // While a step containing the arrival text is next but more than 30 m
                        // remain, the instruction is replaced. It becomes the previous step's text
                        // when that step sits at index 0 or below, and a generic
                        // continue-to-destination message otherwise.
                        String stepInstruction = nextStep.getInstruction().contains("到达") && remainingMeters > 30.0
                                ? previousStep.getGeometryIndex() <= 0 ? previousStep.getInstruction()
                                : "沿当前道路继续直行，前往目的地"
                                : nextStep.getInstruction();
                        String shownInstruction = arrived ? "已到达目的地附近，导航结束" : stepInstruction;
                        int anchorIndex = anchor.segmentIndex;
                        // Share of the current segment still ahead; the 0.001 m floor avoids
                        // division by zero on a zero-length segment.
                        double segmentRemainingFraction = RouteUtils.haversineDistance(point, geometry.get(anchorIndex + 1))
                                / Math.max(0.001, RouteUtils.haversineDistance(geometry.get(segmentIndex), geometry.get(nextIndex)));
                        long remainingSeconds = tracking.route.remainingSeconds(anchorIndex, segmentRemainingFraction, remainingMeters);
                        double maneuverDistance = Math.min(distanceToManeuver, remainingMeters);
                        // Provisional off-route flag from matching alone (offset over 22 m or a
                        // U-turn); the final flag is decided below.
                        boolean offRoute = offsetMeters > 22.0 || RouteUtils.isUturn(geometry, position);
                        current = new ZallenoNavigationProgress(position, remainingMeters, remainingSeconds, shownInstruction,
                                maneuverDistance, offRoute, false, arrived, maneuverIndex);
                    }
                }
            } else {
                // A single-point route is judged only by the distance to that point, with 25 m
                // meaning arrived.
                String startInstruction = distanceToStart <= 25.0
                        ? "已到达目的地附近，导航结束"
                        : "请先到导航起始位置";
                boolean offRoute = distanceToStart > 25.0 && tracking.startReached;
                boolean approachingStart = distanceToStart > 25.0 && !tracking.startReached;
                current = new ZallenoNavigationProgress(position, distanceToStart, 0L, startInstruction, distanceToStart,
                        offRoute, approachingStart, distanceToStart <= 25.0, 0);
            }
        }

        DirectionConfirmation confirmation = this.routeState;
        ZallenoRoute activeRoute = this.route;
        ZallenoLatLng target = this.destination;
        confirmation.update(activeRoute, current, fix, target);
        double remaining = current.getRemainingMeters();
        // Destination side is tracked only within max(500, 20×speed) m remaining; at 30 m/s that
        // is 600 m.
        double approachRadius = Math.max(500.0, 20.0 * speedMetersPerSecond);
        TurnDirectionTracker sideTracker = this.turnState;
        if (remaining < approachRadius) {
            sideTracker.updateDirection(filtered.getLocation(), target, fix);
        }

        // Arrival needs two distinct fixes with the destination not behind
        boolean arrivalConfirmed;
        // Arrival needs a confirmed heading, matched arrival, a reliable fix and the destination
        // not behind. The counter rises once per distinct fix time, so repeating the same fix
        // never confirms, and any failing sample resets it.
        if (confirmation.isConfirmed()) {
            if (current.hasArrived() && reliable && sideTracker.direction != DestinationSide.BEHIND) {
                long lastSeenTime = sideTracker.lastSeenTime;
                long sampleTime = fix.timeMillis;
                if (sampleTime != lastSeenTime) {
                    sideTracker.lastSeenTime = sampleTime;
                    sideTracker.stableCount++;
                }
                arrivalConfirmed = sideTracker.stableCount >= 2;
            } else {
                sideTracker.stableCount = 0;
                arrivalConfirmed = false;
            }
        } else {
            sideTracker.stableCount = 0;
            arrivalConfirmed = false;
        }

        RoadSnap currentSnap = this.lastSnap;
        boolean driftingFromRoute;
        // Drift is tested only with a tight snap (at most 4 m from the road) and raw accuracy of
        // 12 m or better.
        if (currentSnap != null && currentSnap.snapped && currentSnap.distanceMeters <= 4.0 && filtered.getAccuracyMeters() <= 12.0F) {
            double rawDistance = RouteUtils.distanceToRoute(activeRoute, filtered.getLocation());
            RoadSnap snapNow = this.lastSnap;
            // Drifting means the raw position is at least 6 m farther from the route than it is
            // from the snapped road, and the snapped point itself is at least 8 m off the route.
            if (rawDistance - snapNow.distanceMeters >= 6.0 && RouteUtils.distanceToRoute(activeRoute, snapNow.location) >= 8.0) {
                driftingFromRoute = true;
            } else {
                driftingFromRoute = false;
            }
        } else {
            driftingFromRoute = false;
        }

        this.offRouteCount = driftingFromRoute ? this.offRouteCount + 1 : 0;
        if (driftingFromRoute) {
            // Drifting away blocks arrival on this sample.
            arrivalConfirmed = false;
        }

        // The far-from-route threshold is max(35, 2×fix accuracy) m.
        boolean farFromRoute = RouteUtils.distanceToRoute(activeRoute, filtered.getLocation()) > Math.max(35.0, fix.accuracy * 2.0);
        boolean offRoute;
        // Off-route needs one precondition: confirmed heading outside the approach to the start,
        // being far from the route, or three drifting samples. It also needs the route check or
        // those three drifting samples, so three drifting samples satisfy both.
        if ((confirmation.isConfirmed() && !current.isApproachingStart() || (farFromRoute || this.offRouteCount >= 3))
                && (RouteUtils.isOffRoute(filtered, activeRoute) || this.offRouteCount >= 3)) {
            offRoute = true;
        } else {
            offRoute = false;
        }

        String instruction;
        // With an unconfirmed heading outside the approach to the start, the state message
        // replaces the route instruction; states other than the two named leave it null.
        if (!confirmation.isConfirmed() && !current.isApproachingStart()) {
            HeadingState state = confirmation.state;
            instruction = state == HeadingState.TURN_AROUND ? "请在允许掉头的位置掉头"
                    : state == HeadingState.CONFIRMING
                    ? "正在确认行驶方向，请留意路线" : null;
        } else {
            instruction = current.getInstruction();
        }

        // While arrival is matched but not yet confirmed, a destination-side hint is shown instead
        // of the route instruction.
        if (current.hasArrived() && !arrivalConfirmed && confirmation.isConfirmed()) {
            DestinationSide side = sideTracker.direction;
            instruction = side == DestinationSide.LEFT ? "目的地在前方左侧"
                    : side == DestinationSide.RIGHT ? "目的地在前方右侧"
                    : side == DestinationSide.FRONT ? "目的地在前方"
                    : "即将到达目的地附近";
        }

        // The stored progress keeps the matched distances but takes the final off-route and
        // arrival flags computed above.
        this.progress = new ZallenoNavigationProgress(current.getLocation(), current.getRemainingMeters(), current.getRemainingSeconds(), instruction,
                current.getDistanceToManeuverMeters(), offRoute, current.isApproachingStart(), arrivalConfirmed, current.getManeuverIndex());
        // The detector sees every reliable sample, including after arrival, so its own timing
        // state keeps advancing.
        boolean routeFixAccepted = this.offRouteDetector.accept(this.route, filtered, offRoute, elapsedMillis);
        boolean triggered;
        // Reroute triggering is skipped once arrival is confirmed; otherwise the gate receives
        // off-route only when the detector also accepts the fix.
        if (!arrivalConfirmed) {
            boolean confirmedOffRoute = offRoute && routeFixAccepted;
            if (this.stateGate.update(confirmedOffRoute, fix, elapsedMillis, triggerEnabled)) {
                triggered = true;
            } else {
                triggered = false;
            }
        } else {
            triggered = false;
        }
        // The flag stays set after this return, so the next progressAt call reports the same
        // trigger again and then clears it.
        if (triggered) rerouteDue.set(true);

        return new ProgressSnapshot(this.progress, fix, sideTracker.direction, confirmation.isConfirmed(), triggered, this.lastSnap);
    }
}
