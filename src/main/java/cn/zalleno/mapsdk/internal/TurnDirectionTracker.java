/*
 * Classifies where the second point lies relative to the user's heading: front, left, right,
 * behind or unknown. Each fix timestamp is processed once. UNKNOWN and BEHIND are adopted
 * immediately, while FRONT, LEFT and RIGHT replace direction only after two consecutive fixes
 * agree. A missing point, no fix or an invalid bearing resets direction to UNKNOWN without
 * touching the debounce counters.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

public final class TurnDirectionTracker {
    public long lastUpdateTime;
    public DestinationSide direction;
    public DestinationSide candidateDirection;
    public int sameCount;
    public int stableCount;
    public long lastSeenTime;

    public final void updateDirection(ZallenoLatLng ZallenoLatLng, ZallenoLatLng ZallenoLatLng2, GeoPoint location) {
        if (ZallenoLatLng == null || ZallenoLatLng2 == null || !location.hasFix || Double.isInfinite(location.bearing) || Double.isNaN(location.bearing)) {
            this.direction = DestinationSide.UNKNOWN;
            return;
        }
        // A repeated timestamp is skipped so a duplicate fix cannot count twice toward the two-fix
        // debounce.
        if (location.timeMillis == this.lastUpdateTime) {
            return;
        }
        this.lastUpdateTime = location.timeMillis;
        DestinationSide newDirection;
        // Fixes whose accuracy is not finite or not within (0, 25] m classify as UNKNOWN.
        if (Double.isInfinite(location.bearing) || Double.isNaN(location.bearing)
            || Double.isInfinite(location.accuracy) || Double.isNaN(location.accuracy) || location.accuracy <= 0.0 || location.accuracy > 25.0) {
            newDirection = DestinationSide.UNKNOWN;
        } else {
            double distance = RouteUtils.haversineDistance(ZallenoLatLng, ZallenoLatLng2);
            // along is the forward component and across the lateral one, positive to the right
            // because bearings run clockwise. For a target 50 m away at bearing 90 with heading 0
            // and accuracy 10, along is about 0 and across is 50 against a threshold of 12, giving
            // RIGHT.
            double relativeBearing = Math.toRadians(RouteUtils.bearing(ZallenoLatLng, ZallenoLatLng2) - location.bearing);
            double along = Math.cos(relativeBearing) * distance;
            double across = Math.sin(relativeBearing) * distance;
            // The threshold grows with fix uncertainty: accuracy 5 gives 6 m, accuracy 20 gives 24
            // m.
            double threshold = Math.max(6.0, location.accuracy * 1.2);
            // BEHIND is tested first so a target well back and mostly behind is not reported as
            // LEFT or RIGHT. It needs at least 12 m back, or the threshold if larger.
            if (along < -Math.max(12.0, threshold) && Math.abs(along) > Math.abs(across)) {
                newDirection = DestinationSide.BEHIND;
            } else {
                if (across > threshold) {
                    newDirection = DestinationSide.RIGHT;
                } else if (across < -threshold) {
                    newDirection = DestinationSide.LEFT;
                } else if (along > threshold && Math.abs(across) < threshold * 0.7) {
                    newDirection = DestinationSide.FRONT;
                } else {
                    newDirection = DestinationSide.UNKNOWN;
                }
            }
        }
        // candidateDirection and sameCount track how many consecutive fixes produced the same
        // classification.
        if (newDirection == this.candidateDirection) {
            this.sameCount++;
        } else {
            this.candidateDirection = newDirection;
            this.sameCount = 1;
        }
        if (newDirection == DestinationSide.UNKNOWN || newDirection == DestinationSide.BEHIND || this.sameCount >= 2) {
            this.direction = newDirection;
        }
    }
}
