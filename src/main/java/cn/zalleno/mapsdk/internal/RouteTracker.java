/*
 * Animates a camera target between two location fixes, optionally snapped to a route polyline.
 * projectOnRoute turns a raw position into a distance along the route, pointAtDistance turns a
 * distance back into a coordinate, and interpolateState blends fromFix toward toFix over
 * durationMillis, adding a forward lead once the blend has finished. cumulativeDistances must hold
 * one running route distance per geometry point, in the same order, since both lookups index it in
 * step with the geometry list.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import app.map.CameraTarget;

import java.util.List;

public final class RouteTracker {

    public final LocationStabilizer smoother = new LocationStabilizer();

    public CameraTarget fromFix;

    public CameraTarget toFix;

    public ZallenoRoute route;

    public double[] cumulativeDistances;
    public double routeLength;

    public double fromDistance;
    public double toDistance;

    public long startMillis;
    public long lastUpdateMillis = Long.MIN_VALUE;
    public double durationMillis = 650D;
    /**
     * Extra distance added ahead of the interpolated route point; interpolateState only ever
     * raises it.
     */
    public double leadDistance;
    public double speedFactor;
    public boolean interpolating;

    /**
     * For each segment, projects in a flat approximation with longitude scaled by the cosine of
     * the segment start latitude, clamps to the segment ends, and keeps the segment whose closest
     * point is nearest by haversine; ties keep the earlier segment. Returns {distance along route,
     * cumulative distance at that segment's end}; fewer than two points give {0, 0}.
     */
    public final double[] projectOnRoute(ZallenoLatLng sample) {
        List<ZallenoLatLng> coordinates = route.getGeometry();
        double bestDistance = Double.POSITIVE_INFINITY;
        double distanceAlong = 0D;
        double sampleDistance = 0D;
        double segmentLength = 0D;
        double previousDistance = 0D;

        for (int index = 1; index < coordinates.size(); index++) {
            ZallenoLatLng start = coordinates.get(index - 1);
            ZallenoLatLng end = coordinates.get(index);
            segmentLength = cumulativeDistances[index] - cumulativeDistances[index - 1];
            double cosLatitude = Math.cos(Math.toRadians(start.getLatitude()));
            double deltaLatitude = end.getLatitude() - start.getLatitude();
            double deltaLongitude = (end.getLongitude() - start.getLongitude()) * cosLatitude;
            double dot = ((sample.getLongitude() - start.getLongitude()) * cosLatitude * deltaLongitude)
                    + ((sample.getLatitude() - start.getLatitude()) * deltaLatitude);

            double lengthSquared = deltaLongitude * deltaLongitude + deltaLatitude * deltaLatitude;
            // A zero-length segment has a zero dot product, so dividing by 1 gives progress 0 and
            // the start point.
            if (lengthSquared == 0D) {
                lengthSquared = 1D;
            }
            double progress = Math.max(0D, Math.min(1D, dot / lengthSquared));
            ZallenoLatLng closest = new ZallenoLatLng(
                    start.getLatitude() + ((end.getLatitude() - start.getLatitude()) * progress),
                    start.getLongitude() + ((end.getLongitude() - start.getLongitude()) * progress)
            );
            double distance = RouteUtils.haversineDistance(
                    sample,
                    closest
            );
            if (distance < bestDistance) {
                bestDistance = distance;
                // e.g. on a 100 m segment starting 250 m along the route, progress 0.3 gives 280
                // m.
                distanceAlong = previousDistance + (progress * segmentLength);
                sampleDistance = cumulativeDistances[index];
            }
            previousDistance = cumulativeDistances[index];
        }

        return new double[] { distanceAlong, sampleDistance };
    }

    public final ZallenoLatLng pointAtDistance(double distance) {
        List<ZallenoLatLng> coordinates = route.getGeometry();
        if (coordinates.size() < 2 || distance >= cumulativeDistances[cumulativeDistances.length - 1]) {
            return coordinates.get(coordinates.size() - 1);
        }

        // first index whose cumulative distance is not below the target
        int low = 1;
        int high = cumulativeDistances.length - 1;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (cumulativeDistances[middle] < distance) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        // e.g. with cumulative [0, 50, 50, 120], a distance of 60 lands on index 3 with progress
        // (60 − 50) / 70; a negative distance lands on index 1 with progress clamped to 0.
        int end = low;
        // skip zero-length segments
        while (end < cumulativeDistances.length - 1 && cumulativeDistances[end] <= cumulativeDistances[end - 1]) {
            end++;
        }
        int start = end - 1;
        ZallenoLatLng from = coordinates.get(start);
        ZallenoLatLng to = coordinates.get(end);
        double segmentLength = cumulativeDistances[end] - cumulativeDistances[start];
        double progress = segmentLength <= 0D ? 0D
                : Math.max(0D, Math.min(1D, (distance - cumulativeDistances[start]) / segmentLength));
        return new ZallenoLatLng(
                from.getLatitude() + ((to.getLatitude() - from.getLatitude()) * progress),
                from.getLongitude() + ((to.getLongitude() - from.getLongitude()) * progress)
        );
    }

    /**
     * Returns null until a target fix exists. fromFix must then be set too, and both owners must
     * be ZallenoLatLng. A now earlier than startMillis counts as 0 elapsed.
     */
    public final CameraTarget interpolateState(long now) {
        if (toFix == null) {
            return null;
        }

        double elapsed = Math.max(0L, now - startMillis);
        double progress = Math.min(1D, elapsed / durationMillis);
        boolean reliable = !Double.isInfinite(Double.NaN)
                && !Double.isNaN(Double.NaN)
                && elapsed <= 3000D
                && RouteUtils.angleDifference(Double.NaN, toFix.bearing) <= 25D;
        double target = 0D;
        if (route != null) {
            double maxLeadSeconds = reliable ? 2D : 0.6D;
            // The lead only grows after the blend completes: e.g. 1650 ms elapsed with a 650 ms
            // duration is 1 s over, capped to 0.6 s, times a speedFactor of 10 gives 6 m.
            target = Math.min(maxLeadSeconds, Math.max(0D, (elapsed - durationMillis) / 1000D)) * speedFactor;
        }
        leadDistance = Math.max(leadDistance, target);

        ZallenoLatLng position;
        if (route != null) {
            double routeDistance = fromDistance + ((toDistance - fromDistance) * progress);
            // Capping at routeLength stops the lead from running past the route end.
            position = pointAtDistance(Math.min(routeLength, routeDistance + leadDistance));
            // While interpolating, the output starts at the raw fromFix position and slides onto
            // the route point as progress reaches 1.
            if (interpolating && progress < 1D) {
                position = new ZallenoLatLng(
                        ((ZallenoLatLng) fromFix.owner).getLatitude()
                                + ((position.getLatitude() - ((ZallenoLatLng) fromFix.owner).getLatitude()) * progress),
                        ((ZallenoLatLng) fromFix.owner).getLongitude()
                                + ((position.getLongitude() - ((ZallenoLatLng) fromFix.owner).getLongitude()) * progress)
                );
            }
        } else {
            position = new ZallenoLatLng(
                    ((ZallenoLatLng) fromFix.owner).getLatitude()
                            + ((((ZallenoLatLng) toFix.owner).getLatitude()
                            - ((ZallenoLatLng) fromFix.owner).getLatitude()) * progress),
                    ((ZallenoLatLng) fromFix.owner).getLongitude()
                            + ((((ZallenoLatLng) toFix.owner).getLongitude()
                            - ((ZallenoLatLng) fromFix.owner).getLongitude()) * progress)
            );
        }

        // Takes the shorter turn: from 350° to 10° the difference is (10 − 350 + 540) % 360 − 180
        // = 20°, so halfway gives 360°; the result is not wrapped back into 0–360.
        float bearingDifference = ((toFix.bearing - fromFix.bearing + 540F) % 360F) - 180F;
        float bearing = (float) (bearingDifference * progress + fromFix.bearing);
        return new CameraTarget(position, bearing);
    }

}
