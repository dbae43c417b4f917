/*
 * Chooses SIMPLE, BALANCED or DENSE detail for a position along a route from how many turn
 * distances lie near it. cumulativeDistances gives meters along the geometry at each vertex, and
 * collectTurnDistances picks junction and step distances from that array. The constructor sorts,
 * filters and freezes those distances into thresholds. classify then counts thresholds in windows
 * around the position, using binary search over the sorted array.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DetailClassifier {
    /**
     * Sorted ascending, with no value within 30 m of either route end. Each kept value is at least
     * 35 m past the previous one. countThresholds relies on this order.
     */
    public final double[] thresholds;
    public final boolean shortRange;
    public final boolean simpleAllowed;
    public final double totalLength;

    public final DetailLevel classify(double position) {
        double start;
        // A non-finite position, or a route length of zero or less, falls back to BALANCED.
        if (Double.isInfinite(position) || Double.isNaN(position) || this.totalLength <= 0.0) {
            return DetailLevel.BALANCED;
        }
        position = Math.max(0.0, Math.min(this.totalLength, position));
        // The window here is 200 m behind and 650 m ahead, because the constructor always sets
        // shortRange to false.
        int behind = this.shortRange ? 100 : 200;
        int ahead = this.shortRange ? 400 : 650;
        start = Math.max(0.0, position - (double) behind);
        double d = Math.min(this.totalLength, position + (double) ahead);
        int turnCount = this.countThresholds(start, d);
        // DENSE needs at least 3 turns and at least 4.5 per km. For position 1000 the window is
        // 800..1650, which is 850 m. Four turns give 4000/850, about 4.7, and qualify; three turns
        // give about 3.5 and do not.
        if (turnCount >= 3 && turnCount * 1000 / Math.max(1.0, d - start) >= 4.5) {
            return DetailLevel.DENSE;
        }
        // SIMPLE uses a wider window, 300 m back and 1200 m ahead. That window must be at least
        // 900 m long and hold no turns at all. Near the route ends the clamping can shrink it
        // below 900 m.
        start = Math.max(0.0, position - 300.0);
        d = Math.min(this.totalLength, position + 1_200.0);
        if (this.simpleAllowed && d - start >= 900.0 && this.countThresholds(start, d) == 0) {
            return DetailLevel.SIMPLE;
        }
        return DetailLevel.BALANCED;
    }

    public final int countThresholds(double start, double end) {
        double[] thresholdArray = this.thresholds;
        // The insertion points make this count thresholds in the closed range [start, end]. For
        // thresholds {100, 200, 300}, start 100 gives index 0 and end 250 gives insertion point 2,
        // so the count is 2.
        int bs1 = Arrays.binarySearch(thresholdArray, start);
        int bs2 = Arrays.binarySearch(thresholdArray, end);
        if (bs1 < 0) {
            bs1 = -bs1 - 1;
        }
        bs2 = bs2 < 0 ? -bs2 - 1 : bs2 + 1;
        return Math.max(0, bs2 - bs1);
    }

    public DetailClassifier(double totalDistanceMeters, ArrayList distancesMeters, boolean simpleAllowed) {
        super();
        this.totalLength = totalDistanceMeters;
        this.simpleAllowed = simpleAllowed;
        this.shortRange = false;
        ArrayList<Double> sorted = new ArrayList<Double>(distancesMeters);
        Collections.sort(sorted);
        ArrayList<Double> filtered = new ArrayList<Double>();
        for (Double value : sorted) {
            double d = value;
            // Because the input is sorted, the 35 m gap check only needs to compare against the
            // last kept value. For example, 100, 120 and 140 keep 100 and 140, since 140 - 100 =
            // 40.
            if (Double.isInfinite(d) || Double.isNaN(d) || d <= 30.0 || d >= this.totalLength - 30.0 || !filtered.isEmpty() && d - (Double) filtered.get(filtered.size() - 1) < 35.0) continue;
            filtered.add(value);
        }
        this.thresholds = new double[filtered.size()];
        int i = 0;
        while (i < this.thresholds.length) {
            this.thresholds[i] = filtered.get(i);
            ++i;
        }
    }

    /**
     * Entry i holds the haversine meters from the first vertex to vertex i. Entry 0 is therefore 0
     * and the last entry is the route length; an empty geometry gives an empty array.
     */
    public static double[] cumulativeDistances(ZallenoRoute route) {
        List<ZallenoLatLng> geometry = route.getGeometry();
        double[] cumulative = new double[geometry.size()];
        for (int i = 1; i < cumulative.length; i++) {
            cumulative[i] = RouteUtils.haversineDistance(geometry.get(i - 1), geometry.get(i)) + cumulative[i - 1];
        }
        return cumulative;
    }

    public static ArrayList collectTurnDistances(ZallenoRoute zallenoRoute, double[] distances) {
        String firstClause;
        ArrayList<Double> turns = new ArrayList<Double>();
        for (int junction : zallenoRoute.getJunctionIndices()) {
            // The first and last vertices are skipped, as are any indices outside the array.
            if (junction <= 0 || junction >= distances.length - 1) continue;
            turns.add(distances[junction]);
        }
        for (ZallenoRouteStep step : zallenoRoute.getSteps()) {
            int geometryIndex = step.getGeometryIndex();
            if (geometryIndex <= 0 || geometryIndex >= distances.length - 1) continue;
            firstClause = GuidanceTextParser.firstClause(step.getInstruction());
            // A step counts as a turn when it is flagged to announce straight travel, or starts
            // with one fixed prefix. Otherwise it counts only when it parses as guidance and fails
            // the straight-through test, the second prefix test and the contains test.
            boolean bl = step.hasStraightClassification() && step.shouldAnnounceStraight();
            if (bl || firstClause.startsWith("\u76f4\u884c\u901a\u8fc7")
                    || !GuidanceTextParser.isStraightThrough(firstClause)
                    && !firstClause.startsWith("\u6cbf\u5f53\u524d\u9053\u8def\u5411")
                    && GuidanceTextParser.parseGuidance(firstClause) != null
                    && !firstClause.contains("\u5230\u8fbe")) {
                turns.add(distances[geometryIndex]);
            }
        }
        // Junctions and steps can yield the same distance twice; the constructor's sort and 35 m
        // spacing drop such duplicates.
        return turns;
    }
}
