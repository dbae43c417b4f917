/*
 * The constructor turns the route's maneuvers into an immutable list of RouteStep cues once. Every
 * query after that scans the list in plan order and returns the first match, taking progressMeters
 * as the distance already travelled, as computed by progressDistance. The countdown queries treat
 * only CRITICAL, STRAIGHT and ARRIVAL cues as turns; ADVANCE and LEG cues only announce them.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The guidance plan of one route: its voice cues in route order (a LEG at the start, ADVANCE and
 * CRITICAL per turn, STRAIGHT for straight-through junctions, LEG on long stretches, ARRIVAL at
 * the end), with the distance and timing questions the voice guide asks about them. Distances are
 * metres along the route.
 */
public final class NavigationState {
    public final ZallenoRoute route;
    public final List<RouteStep> steps;
    public final double totalLength;
    /** Distance along the route of each geometry point, indexed like maneuver indices. */
    public final double[] maneuverDistances;
    public final DetailClassifier densityProfile;

    public NavigationState(ZallenoRoute route) {
        this.route = route;
        double[] cumulative = DetailClassifier.cumulativeDistances(route);
        maneuverDistances = cumulative;
        // An empty geometry gives a zero-length route, and every position then becomes 0.
        totalLength = cumulative.length == 0 ? 0.0 : cumulative[cumulative.length - 1];
        densityProfile = new DetailClassifier(totalLength, DetailClassifier.collectTurnDistances(route, cumulative), false);
        List<RouteStep> plan = new ArrayList<>();
        List<ZallenoRouteStep> routeSteps = normalizeSteps(route);
        RouteStep previousMain = null;
        for (int i = 0; i < routeSteps.size(); i++) {
            ZallenoRouteStep routeStep = routeSteps.get(i);
            // A negative geometry index means the route's last point. index itself is not clamped,
            // but the lookup on the next line is.
            int index = routeStep.getGeometryIndex() < 0 ? cumulative.length - 1 : routeStep.getGeometryIndex();
            double position = cumulative.length == 0 ? 0.0 : cumulative[Math.min(index, cumulative.length - 1)];
            String text = routeStep.getInstruction();
            RouteStep main;
            // This branch is checked first, so the first step becomes a LEG cue at 0 unless its
            // text contains "到达". That holds even on a one-step route, where it would otherwise
            // count as the last step. The cue expires after 50 m, or at the end of a shorter
            // route.
            if (i == 0 && !text.contains("到达")) {
                main = cue(plan, TurnType.LEG, text, i, index, 0.0, 0.0, Math.min(totalLength, 50.0));
            } else if (text.contains("到达") || i == routeSteps.size() - 1) {
                // Arrival is triggered 60 m before the point and lasts until the route's end.
                main = cue(plan, TurnType.ARRIVAL, text, i, index, position, position - 60.0, totalLength);
            } else if (GuidanceTextParser.isStraightThrough(text)) {
                main = cue(plan, TurnType.STRAIGHT, text, i, index, position, position - 80.0, position + 10.0);
            } else {
                // For a turn at 1000 m, the ADVANCE cue runs from 800 to 975 and the CRITICAL cue
                // from 940 to 1015. For a turn at 150 m, the ADVANCE trigger is clamped to 0 by
                // cue.
                cue(plan, TurnType.ADVANCE, text, i, index, position, position - 200.0, position - 25.0);
                main = cue(plan, TurnType.CRITICAL, text, i, index, position, position - 60.0, position + 15.0);
            }
            // A CRITICAL cue at 1000 m followed by a main cue at 1050 m gets following set.
            // buildInstruction then speaks both together.
            if (previousMain != null && previousMain.type == TurnType.CRITICAL && main.type != TurnType.LEG
                    && main.position - previousMain.position <= 80.0) {
                previousMain.following = main;
            }
            double next = i + 1 < routeSteps.size() ? maneuverAt(cumulative, routeSteps.get(i + 1)) : totalLength;
            if (main.type != TurnType.ARRIVAL && next - main.position > 500.0) {
                // With a main cue at 1000 m and the next maneuver at 1700 m, a LEG cue is placed
                // at 1020, triggers at 1020 and expires at 1500. It shares the main cue's group.
                cue(plan, TurnType.LEG, "沿当前道路继续行驶", i, index, main.position + 20.0, main.position + 20.0, next - 200.0);
            }
            previousMain = main;
        }
        // The list is wrapped as read-only, so the plan cannot change after construction.
        steps = Collections.unmodifiableList(plan);
    }

    static double maneuverAt(double[] cumulative, ZallenoRouteStep step) {
        if (cumulative.length == 0) return 0.0;
        // Uses the same index rule as the constructor: negative means last, and large values are
        // clamped to the last point.
        int index = step.getGeometryIndex() < 0 ? cumulative.length - 1 : Math.min(step.getGeometryIndex(), cumulative.length - 1);
        return cumulative[index];
    }

    static RouteStep cue(List<RouteStep> plan, TurnType type, String text, int group, int maneuverIndex, double position, double start, double expire) {
        RouteStep step = new RouteStep();
        // The id is the cue's index in the plan, so ids are unique and ascend in the order the
        // cues were added.
        step.id = plan.size();
        step.type = type;
        step.text = text;
        step.suffix = "";
        step.groupId = group;
        step.maneuverIndex = maneuverIndex;
        // Only the trigger is clamped at 0; the expire distance can exceed the route length or
        // fall below the trigger.
        step.trigger = Math.max(0.0, start);
        step.position = position;
        step.expireDistance = expire;
        plan.add(step);
        return step;
    }

    /** The route's maneuvers without null entries, in route order. */
    public static List<ZallenoRouteStep> normalizeSteps(ZallenoRoute route) {
        List<ZallenoRouteStep> result = new ArrayList<>();
        for (ZallenoRouteStep step : route.getSteps()) {
            if (step != null) result.add(step);
        }
        return result;
    }


    /** 1000 m or more in kilometres with one decimal, shorter distances in tens of metres (at least 10). */
    public static String describeStraightDistance(double distance) {
        if (distance >= 1000.0) {
            // 1234 m gives round(12.34)/10 = 1.2 km. 47 m gives 50 m, and 3 m gives the floor of
            // 10 m.
            return "沿当前道路继续行驶" + Math.round(distance / 100.0) / 10.0 + "公里";
        }
        return "沿当前道路继续行驶" + Math.max(10L, Math.round(distance / 10.0) * 10L) + "米";
    }

    /** Six seconds of travel, at least 30 m. */
    public static double straightLeadDistance(GeoPoint fix) {
        // At 10 m/s this is 60 m; below 5 m/s the 30 m floor applies.
        return Math.max(30.0, fix.speed * 6.0);
    }

    public static double turnLeadDistance(RouteStep step, GeoPoint fix) {
        return TurnDistanceEstimator.estimateLeadDistance(fix, false, step.text);
    }

    /** Distance travelled along the route, 0 while approaching the start. */
    public double progressDistance(ZallenoNavigationProgress progress) {
        // A negative remaining distance, as past the end, is clamped to totalLength.
        return Math.max(0.0, Math.min(totalLength, totalLength - progress.getRemainingMeters()));
    }



    public double remainingDistance(double progressMeters) {
        return Math.max(0.0, totalLength - progressMeters);
    }

    static boolean isTurn(RouteStep step) {
        return step.type == TurnType.CRITICAL || step.type == TurnType.STRAIGHT || step.type == TurnType.ARRIVAL;
    }

    public double distanceToNextTurn(double progressMeters) {
        for (RouteStep step : steps) {
            // The 0.5 m slack skips a turn already reached. At exactly 1000 m, with turns at 1000
            // and 1300, the result is 300.
            if (isTurn(step) && step.position > progressMeters + 0.5) return step.position - progressMeters;
        }
        return remainingDistance(progressMeters);
    }

    /** Unlimited before the first turn. */
    public double distanceFromPreviousTurn(double progressMeters) {
        double previous = Double.NEGATIVE_INFINITY;
        for (RouteStep step : steps) {
            if (isTurn(step) && step.position <= progressMeters) previous = Math.max(previous, step.position);
        }
        // With no earlier turn, previous stays at negative infinity and the subtraction gives
        // positive infinity.
        return progressMeters - previous;
    }

    /** Distance to the next cue of any kind but LEG. */
    public double clearDistanceAhead(double progressMeters) {
        for (RouteStep step : steps) {
            // Unlike distanceToNextTurn, this also stops at ADVANCE cues and has no slack.
            if (step.type != TurnType.LEG && step.position > progressMeters) return step.position - progressMeters;
        }
        return remainingDistance(progressMeters);
    }

    /** The turn that a LEG cue at this progress counts down to. */
    public RouteStep nextLegStep(double progressMeters) {
        for (RouteStep step : steps) {
            if (isTurn(step) && step.position > progressMeters) return step;
        }
        return null;
    }

    public RouteStep findNextStep(RouteStep step) {
        for (RouteStep other : steps) {
            // Cues of the same group are skipped. Because a turn's ADVANCE and CRITICAL cues share
            // a group and a position, this finds the next maneuver's cue instead.
            if (other.groupId != step.groupId && other.type != TurnType.LEG && other.position >= step.position) return other;
        }
        return null;
    }

    public RouteStep findChainedStep(RouteStep step) {
        return step.following;
    }


    public boolean isCombinedCue(RouteStep step) {
        return step.following != null;
    }

    public boolean isMinorStep(RouteStep step) {
        return step.type == TurnType.LEG || step.type == TurnType.CRUISE || step.type == TurnType.BEND;
    }

    public String composeCueText(RouteStep step, double progressMeters, GeoPoint fix, SpeechReason reason) {
        // The side is passed as UNKNOWN, so an ARRIVAL cue composed here speaks its own text.
        return step == null || step.type == TurnType.LEG ? buildGuidanceText(progressMeters, fix, false)
                : buildInstruction(step, progressMeters, fix, DestinationSide.UNKNOWN);
    }

    /**
     * ADVANCE cues give the distance ("前方150米，左转"), a CRITICAL cue names a close follow-up
     * ("左转，随后30米右转"), ARRIVAL names the side of the destination.
     */
    public String buildInstruction(RouteStep step, double progressMeters, GeoPoint fix, DestinationSide side) {
        String text = step.text;
        if (step.type == TurnType.LEG) return buildGuidanceText(progressMeters, fix, false);
        if (step.type == TurnType.ARRIVAL) {
            return side == DestinationSide.LEFT ? "目的地在前方左侧" : side == DestinationSide.RIGHT ? "目的地在前方右侧" : text;
        }
        if (step.type == TurnType.ADVANCE || step.type == TurnType.STRAIGHT_ADVANCE) {
            double distance = Math.max(0.0, step.position - progressMeters);
            // 147 m left rounds to 150. Anything under 15 m becomes 10, and anything over 205 m is
            // capped at 200.
            long rounded = Math.max(10L, Math.min(200L, Math.round(distance / 10.0) * 10L));
            return "前方" + rounded + "米，" + advanceText(step, progressMeters);
        }
        RouteStep following = step.following;
        if (following != null) {
            // Cues at 1000 and 1032 m give round(3.2) × 10 = 30 m. The gap is never below 10.
            long gap = Math.max(10L, Math.round((following.position - step.position) / 10.0) * 10L);
            text = text + "，随后" + gap + "米" + following.text;
        }
        return text;
    }

    public String buildGuidanceText(double progressMeters, GeoPoint fix, boolean first) {
        // The text counts down to the next turn, not to the LEG cue's own expiry.
        return describeStraightDistance(distanceToNextTurn(progressMeters));
    }

    public String advanceText(RouteStep step, double progressMeters) {
        return step.text;
    }

    /** 20 s of travel, clamped to 80..200 m. */
    public double maxTriggerDistance(RouteStep step, double progressMeters, GeoPoint fix) {
        // 5 m/s gives 100 m, 2 m/s gives the 80 m floor, and 15 m/s gives the 200 m cap.
        return Math.max(80.0, Math.min(200.0, fix.speed * 20.0));
    }

    static double speakingMeters(GeoPoint fix, String text, double marginSeconds) {
        // Speech 3 s, delay 0.5 s and margin 1 s at 10 m/s gives 45 m. A negative speed counts as
        // 0.
        return (SpeechTiming.estimateLeadDistance(text, fix.voice) + fix.speechDelay + marginSeconds) * Math.max(0.0, fix.speed);
    }

    public boolean fitsBeforeNextTurn(double progressMeters, GeoPoint fix, String text) {
        // Compares against turns only, with a 1 s margin.
        return distanceToNextTurn(progressMeters) > speakingMeters(fix, text, 1.0);
    }


    public boolean hasSpeechWindow(double progressMeters, GeoPoint fix, String text) {
        // Compares against any non-LEG cue, ADVANCE included, with a stricter 2 s margin.
        return clearDistanceAhead(progressMeters) > speakingMeters(fix, text, 2.0);
    }
}
