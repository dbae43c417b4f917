/*
 * Filters a time-ordered stream of location samples, one call per sample, returning either the
 * input or a copy with a derived course and speed. The first stage watches samples that report
 * under 0.1 m/s with good accuracy; if their positions still march in a long, nearly straight
 * line, it sets a 10 s hold during which the reported speed is not trusted. The second stage
 * derives a course from the step since the last recorded sample when the sample lacks a usable
 * speed or bearing. It rewrites the sample only when that course agrees with the course recorded
 * on the previous call.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLocationSample;

public final class LocationFilter {

    public ZallenoLocationSample anchorSample;
    public ZallenoLocationSample previousSample;
    public ZallenoLocationSample lastSample;

    public double travelledMeters;
    public double lastBearing = Double.NaN;
    public long holdUntilMillis;
    public int movingSampleCount;
    /**
     * Course from the last recorded step, or null when that step gave none; a derived course is
     * only emitted when the new one is within 35° of it.
     */
    public Double lastCourseDegrees;

    public final ZallenoLocationSample filter(ZallenoLocationSample sample) {
        // Samples not newer than the last one pass through untouched and change no state.
        if (lastSample != null && sample.getRecordedAtMillis() <= lastSample.getRecordedAtMillis()) {
            return sample;
        }

        ZallenoLocationSample outputSample = sample;
        boolean holding = false;
        // Run tracking only applies to samples reporting under 0.1 m/s with accuracy in (0, 25] m;
        // any other sample clears the run and any hold.
        if (!(sample.hasSpeed()
                && sample.getSpeedMetersPerSecond() < 0.1F
                && sample.getAccuracyMeters() > 0F
                && sample.getAccuracyMeters() <= 25F)) {
            previousSample = null;
            anchorSample = null;
            movingSampleCount = 0;
            travelledMeters = 0D;
            holdUntilMillis = 0L;
        } else if (previousSample == null) {
            previousSample = sample;
            anchorSample = sample;
            lastBearing = Double.NaN;
        } else {
            long elapsedMillis = sample.getRecordedAtMillis() - previousSample.getRecordedAtMillis();
            double movedMeters = RouteUtils.haversineDistance(
                    previousSample.getLocation(),
                    sample.getLocation()
            );
            double bearing = RouteUtils.bearing(
                    previousSample.getLocation(),
                    sample.getLocation()
            );
            // A step breaks the run if it lasts over 3 s, is shorter than max(1 m, a tenth of
            // accuracy), or implies more than 45 m/s; e.g. 12 m in 1000 ms at 10 m accuracy passes
            // (12 ≥ 1, 12 m/s). A breaking sample starts a new run.
            if (!(elapsedMillis > 0L
                    && elapsedMillis <= 3000L
                    && movedMeters >= Math.max(1D, sample.getAccuracyMeters() * 0.1D)
                    && movedMeters / (elapsedMillis / 1000D) <= 45D)) {
                previousSample = sample;
                anchorSample = sample;
                movingSampleCount = 0;
                travelledMeters = 0D;
                lastBearing = Double.NaN;
                holdUntilMillis = 0L;
            } else {
                // lastBearing is NaN right after a reset, so the first step of a run never counts
                // as a turn.
                if (!Double.isInfinite(lastBearing)
                        && !Double.isNaN(lastBearing)
                        && RouteUtils.angleDifference(bearing, lastBearing) > 25D) {
                    anchorSample = previousSample;
                    movingSampleCount = 0;
                    travelledMeters = 0D;
                }

                movingSampleCount++;
                travelledMeters += movedMeters;
                lastBearing = bearing;
                previousSample = sample;

                double displacementMeters = RouteUtils.haversineDistance(
                        anchorSample.getLocation(),
                        sample.getLocation()
                );
                // A hold needs at least 5 steps over at least 4 s and a nearly straight path: with
                // accuracies 10 + 10 the anchor must be at least max(60, 80) = 80 m away and at
                // least 90% of the summed step lengths.
                if (movingSampleCount >= 5
                        && (sample.getRecordedAtMillis() - anchorSample.getRecordedAtMillis()) >= 4000L) {
                    float combinedAccuracy = anchorSample.getAccuracyMeters() + sample.getAccuracyMeters();
                    if (displacementMeters >= Math.max(60F, combinedAccuracy * 4F)
                            && displacementMeters >= travelledMeters * 0.9D) {
                        holdUntilMillis = sample.getRecordedAtMillis() + 10_000L;
                    }
                }

                // Later samples of the same run stay held until the 10 s pass, even if they no
                // longer meet the displacement test.
                if (sample.getRecordedAtMillis() < holdUntilMillis) {
                    holding = true;
                }
            }
        }

        // Speed counts as reliable only outside a hold and with a finite speed accuracy of at most
        // 1.2 m/s.
        boolean hasReliableSpeed = !holding
                && sample.hasSpeed()
                && !Float.isInfinite(sample.getSpeedAccuracyMetersPerSecond())
                && !Float.isNaN(sample.getSpeedAccuracyMetersPerSecond())
                && sample.getSpeedAccuracyMetersPerSecond() <= 1.2D;

        Double outputCourse = null;
        // Course derivation needs a previous sample, a sample lacking either a speed of at least 1
        // m/s or a bearing, and both accuracies in (0, 30] m.
        if (lastSample != null
                && (!sample.hasSpeed() || sample.getSpeedMetersPerSecond() < 1F || !sample.hasBearing())
                && sample.getAccuracyMeters() > 0F
                && sample.getAccuracyMeters() <= 30F
                && lastSample.getAccuracyMeters() > 0F
                && lastSample.getAccuracyMeters() <= 30F) {
            double elapsedSeconds = (sample.getRecordedAtMillis() - lastSample.getRecordedAtMillis()) / 1000D;
            double movedMeters = RouteUtils.haversineDistance(
                    lastSample.getLocation(),
                    sample.getLocation()
            );
            double conservativeStepMeters = Math.max(6F, sample.getAccuracyMeters());
            if (elapsedSeconds > 0D && elapsedSeconds < 10D && movedMeters < conservativeStepMeters) {
                // small jitter: keep the previous reference sample and course
                return sample;
            }
            // Steps under 0.5 s or over 10 s, or implying more than 45 m/s, yield no course; e.g.
            // 20 m in 2 s at 8 m accuracy passes (20 ≥ max(6, 8), 10 m/s). A long step in under
            // 0.5 s falls through both tests and clears the stored course.
            if (elapsedSeconds >= 0.5D && elapsedSeconds <= 10D && movedMeters >= conservativeStepMeters) {
                double impliedSpeed = movedMeters / elapsedSeconds;
                if (impliedSpeed <= 45D) {
                    double bearing = RouteUtils.bearing(
                            lastSample.getLocation(),
                            sample.getLocation()
                    );
                    outputCourse = bearing;
                    if (lastCourseDegrees != null
                            && RouteUtils.angleDifference(bearing, lastCourseDegrees) <= 35D) {
                        // With a reliable or at least 1 m/s reported speed, the sample's speed and
                        // speed accuracy are kept; otherwise the implied speed is used and speed
                        // accuracy becomes NaN.
                        boolean movingHint = hasReliableSpeed
                                || (sample.hasSpeed() && sample.getSpeedMetersPerSecond() >= 1F);
                        outputSample = new ZallenoLocationSample(
                                sample.getLocation(),
                                sample.getAccuracyMeters(),
                                movingHint ? sample.getSpeedMetersPerSecond() : (float) impliedSpeed,
                                outputCourse.floatValue(),
                                sample.getRecordedAtMillis(),
                                movingHint ? sample.getSpeedAccuracyMetersPerSecond() : Float.NaN,
                                Float.NaN
                        );
                    }
                }
            }
        }

        lastSample = sample;
        // A null here means the next qualifying step only records a course and cannot yet rewrite
        // the sample.
        lastCourseDegrees = outputCourse;
        return outputSample;
    }

}
