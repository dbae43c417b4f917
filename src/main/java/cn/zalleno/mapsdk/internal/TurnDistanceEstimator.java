/*
 * Estimates how far before a maneuver a distance announcement should start, and which rounded
 * distance to announce. Both methods combine the GeoPoint's speed, fix age and speech delay with
 * spoken durations from RouteUtils. nearestDistanceIndex shares per-voice, per-prefix tables in
 * distanceCache, which computeIfAbsent fills once per key through DistanceTableFunction.
 */
package cn.zalleno.mapsdk.internal;

import java.util.concurrent.ConcurrentHashMap;

public abstract class TurnDistanceEstimator {
    public static final ConcurrentHashMap<String, double[]> distanceCache = new ConcurrentHashMap<>();

    public static double estimateLeadDistance(
            GeoPoint location, boolean isHighStandard, String prefix
    ) {
        double speedMetersPerSecond = Math.min(
                55.0,
                Math.max(0, location.speed));
        double reactionMeters = isHighStandard ? 3.0 : 10.0;
        if (!isHighStandard && (prefix.contains("环岛") || prefix.contains("掉头") || prefix.contains("后方"))) {
            reactionMeters += 3.0;
        }
        // Half the accuracy, clamped to 3..20 m, is added to every estimate.
        double decelerationDistance = Math.max(3, Math.min(20, location.accuracy * 0.5));
        double roundedDistance = isHighStandard ? 25 : 80;
        // Three fixed-point rounds: the current guess, less the distance covered while preparing,
        // picks a rounded phrase, and that phrase's spoken duration yields a new guess. At speed 0
        // each round gives just the deceleration distance, e.g. accuracy 10 gives 5, and the final
        // clamp then returns 50 (15 for high standard).
        for (int i = 0; i < 3; i++) {
            double preparationMeters = location.fixAgeSeconds + location.speechDelay;
            double targetSpeedDistance = Math.max(10, roundedDistance - preparationMeters * speedMetersPerSecond);
            String key = "前方" + RouteUtils.roundDistanceToStep(targetSpeedDistance) + "米，" + prefix;
            double targetSpeedDuration = RouteUtils.estimateDurationBeforeThen(key, location.voice);
            roundedDistance = (Math.max(0, location.fixAgeSeconds)
                    + reactionMeters
                    + location.speechDelay
                    + targetSpeedDuration) * speedMetersPerSecond
                    + decelerationDistance;
        }

        return Math.max(isHighStandard ? 15 : 50, Math.min(200, roundedDistance));
    }

    /**
     * Picks the tabulated distance closest to what remains after preparation and after speaking
     * that phrase, using the unclamped speed. Ties keep the smaller value, and a negative
     * remainder counts as 0, which gives 10. Example at speed 0: 137 m gives 140, with a gap of 3
     * against 7 for 130.
     */
    public static int nearestDistanceIndex(double availableDistance, GeoPoint location, String prefix) {
        double speed = location.speed;
        double preparationMeters = Math.max(0, location.fixAgeSeconds) + location.speechDelay;
        availableDistance -= preparationMeters * speed;
        double[] table = (double[]) distanceCache.computeIfAbsent(location.voice + "|" + prefix,
                new DistanceTableFunction(prefix, location.voice));

        double bestProgressGap = Double.POSITIVE_INFINITY;
        int roundedDistance = 10;
        for (int i = 10; i <= 1000; i += i < 25 ? 5 : i == 25 ? 5 : i < 500 ? 10 : 50) {
            double distance = Math.abs(i - Math.max(
                    0, availableDistance - location.speed * table[i]));
            if (distance < bestProgressGap) {
                bestProgressGap = distance;
                roundedDistance = i;
            }
        }

        return roundedDistance;
    }

}
