/*
 * Pins the reported position to an anchor while the device is almost still, so jitter in
 * stationary fixes does not move it. Each filterLocation call updates the shared anchor,
 * lastSampleMillis and stableCount, so samples must arrive in time order; older or repeated
 * timestamps only replay the current answer. The anchor is returned only after two consecutive
 * still samples within tolerance of it; otherwise the raw location passes through.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;

public final class LocationStabilizer {
    public ZallenoLatLng anchor;
    public long lastSampleMillis;
    public int stableCount;

    public final ZallenoLatLng filterLocation(ZallenoLocationSample sample) {
        // Repeated or older samples keep the confirmed anchor.
        if (lastSampleMillis > 0 && sample.getRecordedAtMillis() <= lastSampleMillis) {
            return stableCount >= 2 && anchor != null ? anchor : sample.getLocation();
        }

        // Speed counts only if present and its accuracy is at most 1.2 m/s or not finite.
        boolean hasQualifiedSpeed = sample.hasSpeed()
                && (Float.isInfinite(sample.getSpeedAccuracyMetersPerSecond()) || Float.isNaN(
                sample.getSpeedAccuracyMetersPerSecond())
                || sample.getSpeedAccuracyMetersPerSecond()
                <= 1.2);
        // The gap test needs the previous timestamp, so it must run before lastSampleMillis is
        // overwritten.
        if (!hasQualifiedSpeed
                || sample.getSpeedMetersPerSecond()
                >= 0.8
                || sample.getAccuracyMeters() <= 0
                || sample.getAccuracyMeters() > 25.0F
                || sample.getRecordedAtMillis() - lastSampleMillis
                > 5000L) {
            // Reset the anchor after movement, poor accuracy or a long gap between samples.
            anchor = null;
            stableCount = 0;
        }
        lastSampleMillis = sample.getRecordedAtMillis();
        // A sample is still only below 0.4 m/s with accuracy in (0, 25] m.
        if (!hasQualifiedSpeed
                || sample.getSpeedMetersPerSecond()
                >= 0.4
                || sample.getAccuracyMeters() <= 0
                || sample.getAccuracyMeters()
                > 25.0F) {
            anchor = null;
            stableCount = 0;
            return sample.getLocation();
        }
        if (anchor == null) {
            anchor = sample.getLocation();
        }
        // Tolerance is the accuracy clamped to 4..12 m: 2 m gives 4, 8 m gives 8, 20 m gives 12.
        double positionTolerance = Math.max(
                4.0F,
                Math.min(
                        12.0F,
                        sample.getAccuracyMeters()));
        double movedMeters = RouteUtils.haversineDistance(anchor, sample.getLocation());
        if (movedMeters > positionTolerance) {
            anchor = sample.getLocation();
            stableCount = 0;
        }
        stableCount++;
        // Example: the first still sample sets the anchor with count 1 and returns the raw fix; a
        // second one within tolerance makes count 2 and returns the anchor; a jump beyond
        // tolerance restarts at count 1.
        return stableCount >= 2
                ? anchor
                : sample.getLocation();
    }

}
