/*
 * Decides whether a stream of location samples has stayed off a route long enough to count. Each
 * sample is projected onto every route segment to find the nearest one. A streak of off-route
 * samples is kept in consecutiveCount and stableSinceMillis, and a gap, poor accuracy or an
 * on-route sample resets it. LocationTask's restart backoff also reads and writes these public
 * fields.
 */
package app.location;

import app.delivery.ui.Strings;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.RouteUtils;

public final class RouteFixFilter {
	public boolean active;
    public long lastSampleMillis, stableSinceMillis;
    public int consecutiveCount;

    /**
     * Always true while inactive. Otherwise true once at least three accurate samples in a row,
     * spanning at least 2 s, are off the route: too far from it, or moving against its bearing.
     */
    public boolean accept(ZallenoRoute route, ZallenoLocationSample fix, boolean checkRoute, long nowMillis) {
        if (!active) {
            return true;
        }
        // Recorded times must strictly increase. A repeated or out-of-order sample returns false
        // without touching the streak.
        if (fix.getRecordedAtMillis() <= lastSampleMillis) {
            return false;
        }
        // Long.MIN_VALUE means there is no previous sample. A gap over 4 s starts a new streak.
        if (lastSampleMillis != Long.MIN_VALUE && fix.getRecordedAtMillis() - lastSampleMillis > 4_000L) {
            stableSinceMillis = -1L;
            consecutiveCount = 0;
        }
        lastSampleMillis = fix.getRecordedAtMillis();
        if (Float.isInfinite(fix.getAccuracyMeters()) || Float.isNaN(fix.getAccuracyMeters())
                || fix.getAccuracyMeters() <= 0f || fix.getAccuracyMeters() > 30f) {
            stableSinceMillis = -1L;
            consecutiveCount = 0;
            return false;
        }
        double nearestMeters = Double.MAX_VALUE, segmentBearing = 0d;
        if (route != null) {
            for (int i = 1; i < route.getGeometry().size(); i++) {
                ZallenoLatLng start = (ZallenoLatLng) route.getGeometry().get(i - 1),
                        end = (ZallenoLatLng) route.getGeometry().get(i);
                ZallenoLatLng p = fix.getLocation();
                // Each segment is flattened with longitude scaled by cos(latitude). ratio is the
                // clamped position of the closest point along the segment, 0 at start and 1 at
                // end.
                double scale = Math.cos(Math.toRadians(start.getLatitude()));
                double dx = (end.getLongitude() - start.getLongitude()) * scale;
                double dy = end.getLatitude() - start.getLatitude();
                double lengthSquared = dx * dx + dy * dy;
                // A zero-length segment would divide by zero, so it is skipped.
                if (lengthSquared == 0.0d) {
                    continue;
                }
                double ratio = Math.max(0.0d, Math.min(1.0d, (((p.getLongitude() - start.getLongitude()) * scale) * dx
                        + (p.getLatitude() - start.getLatitude()) * dy) / lengthSquared));
                ZallenoLatLng projected = new ZallenoLatLng(
                        Strings.computeBearingOffset(start, end.getLatitude(), ratio, start.getLatitude()),
                        start.getLongitude() + (end.getLongitude() - start.getLongitude()) * ratio);
                double distance = RouteUtils.haversineDistance(p, projected);
                if (distance < nearestMeters) {
                    nearestMeters = distance;
                    segmentBearing = RouteUtils.bearing(start, end);
                }
            }
        }
        // The distance threshold is the larger of 25 m and 1.5 × accuracy: 20 m accuracy gives 30
        // m, and 10 m gives 25 m. With a null route, nearestMeters stays at Double.MAX_VALUE, so
        // every checked sample counts as off route.
        boolean offRoute = checkRoute
                && (nearestMeters > Math.max(25.0d, fix.getAccuracyMeters() * 1.5d)
                || fix.getSpeedMetersPerSecond() >= 2f
                && !Float.isInfinite(fix.getBearingDegrees()) && !Float.isNaN(fix.getBearingDegrees())
                && RouteUtils.angleDifference(segmentBearing, fix.getBearingDegrees()) > 75.0d);
        if (!offRoute) {
            stableSinceMillis = -1L;
            consecutiveCount = 0;
            return false;
        }
        if (stableSinceMillis < 0L) {
            stableSinceMillis = nowMillis;
        }
        consecutiveCount++;
        // Streak timing uses the caller's nowMillis. Example: off-route samples at 1,000, 2,000
        // and 3,000 give count 3 over 2,000 ms, so the third one returns true.
        return consecutiveCount >= 3 && nowMillis - stableSinceMillis >= 2_000L;
    }
}
