/*
 * Chooses the next voice prompt from a route's steps and keeps the state that stops prompts from
 * repeating or crowding each other. buildPrompt takes one of two paths. With no fix it works from
 * route distance plus a short lookahead. With a fix it first updates the speed tracker and marks
 * steps it has passed as done. It then filters steps with timing checks based on speed, fix age
 * and estimated speech length, picks the best one, and applies minimum gaps between prompts. The
 * helper methods read routeDistance and maxReached, which buildPrompt sets first, so they are only
 * meaningful when buildPrompt calls them.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import app.tracking.DispatchAdapter;
import app.delivery.ui.Strings;

import java.util.HashSet;

/**
 * 语音引导决策核心：筛选下一条最合适的播报项，并维护防刷屏状态。
 */
public final class GuidanceController {
    public final NavigationState route;
    /**
     * Ids of steps treated as done; both selection loops skip them, and checkPassed reports no
     * diagnostic for them.
     */
    public final HashSet<Integer> completedIds = new HashSet<>();
    /**
     * lastPrompt, lastPromptTime and lastPromptDistance are only read in this class; a
     * lastPromptTime of -1 means no prompt yet, so every gap check is skipped.
     */
    public VoicePrompt lastPrompt;
    public long lastPromptTime = -1L;
    public double lastPromptDistance;
    /**
     * Farthest route distance seen on fixes that carry speed; it only grows, so a step stays
     * passed in checkPassed even if the position later jumps back.
     */
    public double maxReached;
    /**
     * Prompts are withheld before this time, except special maneuvers on the fix path.
     */
    public long guideStartTime;
    public boolean started;
    /**
     * Fix time of the last fix with speed, where 0 means none yet; a gap over 5000 ms makes
     * buildPrompt mark every step behind the position as done.
     */
    public long lastUpdateTime;
    /**
     * When non-null, its target is cast to VoiceGuide to receive skip diagnostics; null turns
     * diagnostics off.
     */
    public DispatchAdapter reporter;
    /**
     * Route distance computed by the latest buildPrompt call; isClearOfCritical and
     * isCriticalBehind measure from it.
     */
    public double routeDistance;
    /**
     * Extra seconds added to the timing windows that decide whether a user-triggered request gets
     * an answer.
     */
    public double tolerance;

    /**
     * State behind the continue-on-road hint: the fix path of buildPrompt rewrites it on every
     * call, and canContinueOnRoad reads it.
     */
    public ModeTransitionState speedTracker = new ModeTransitionState(120.0, 1.2, 2 * 60_000L);
    public boolean fastPathEnabled;
    /**
     * Maneuver indexes whose ADVANCE and STRAIGHT_ADVANCE steps are skipped on the fix path;
     * nothing in this class adds to it.
     */
    public final HashSet<Integer> ignoredJunctions = new HashSet<>();
    /**
     * Ensures the skip diagnostic in checkPassed is sent at most once per step id.
     */
    public final HashSet<Integer> overshotIds = new HashSet<>();

    /**
     * 创建播报决策器并绑定路线语义。
     */
    public GuidanceController(NavigationState route) {
        this.route = route;
    }

    /**
     * 已行进的最远位置是否越过该播报项的有效范围；首次越过时上报一次诊断。
     */
    public final boolean checkPassed(RouteStep step) {
        // The comparison is strict: with maxReached exactly equal to expireDistance the step still
        // counts as not passed.
        boolean passed = maxReached > step.expireDistance;
        // The add call returns false for an id already present, so a step that has already been
        // reported never sends a second diagnostic.
        if (passed && !completedIds.contains(step.id) && overshotIds.add(step.id) && reporter != null) {
            VoiceGuide sink = (VoiceGuide) reporter.target;
            sink.sendDiagnostic("skipped", step.text, "已越过有效播报位置", step);
        }
        return passed;
    }

    /**
     * Ranks steps for selection from 3 (highest) down to 0; null gives 0, so a prompt with no step
     * ranks lowest. A HANDOFF ranks 3 only with the walk-to-destination text, otherwise 2.
     */
    public static int priority(RouteStep step) {
        if (step == null) return 0;
        if (step.type == TurnType.HANDOFF) {
            return step.text.equals("目的地在您附近，离您还有一段距离，请步行到达") ? 3 : 2;
        }
        switch (step.type) {
        case CRITICAL:
        case STRAIGHT:
            return 3;
        case ADVANCE:
        case STRAIGHT_ADVANCE:
        case BEND:
            return 2;
        case LEG:
        case ARRIVAL:
            return 1;
        default:
            return 0;
        }
    }

    public static String instructionKey(RouteStep step) {
        // Position is scaled by ten and rounded, so 123.46 gives 1235 and two steps within about
        // 0.05 of each other share a key.
        return step.type + "|" + step.text + "|" + Math.round(step.position * 10.0);
    }

    /**
     * Returns null when nothing should be spoken; a null fix selects the distance-only path, and
     * otherwise fastPath chooses between full timing checks and a start-only prompt.
     */
    public final VoicePrompt buildPrompt(ZallenoNavigationProgress progress, long now, boolean userTriggered, GeoPoint fix, DestinationSide options, boolean fastPath) {
        if (fix == null) {
            if (progress.hasArrived() || progress.isOffRoute()) return null;
            if (progress.isApproachingStart()) {
                return !userTriggered && !started && now >= guideStartTime
                    ? new VoicePrompt(null, "请先到导航起始位置", false)
                    : null;
            }
            // searchDistance moves ahead by the gap between the active maneuver's stored distance
            // and the position plus the remaining distance to it, clamped to 0–55. Example:
            // maneuver at 500, position 400, 80 left gives 20, so searchDistance is 420; a gap of
            // 70 is capped at 55.
            routeDistance = route.progressDistance(progress);
            double searchDistance = route.progressDistance(progress);
            int activeManeuverIndex = progress.getManeuverIndex();
            if (activeManeuverIndex >= 0 && activeManeuverIndex < route.maneuverDistances.length) {
                searchDistance += Math.max(0.0, Math.min(55.0, route.maneuverDistances[activeManeuverIndex] - searchDistance - progress.getDistanceToManeuverMeters()));
            }

            RouteStep best = null;
            for (RouteStep s : route.steps) {
                // Filters in order: done or LEG steps, the step just spoken, expired steps,
                // anything but HANDOFF or ARRIVAL within 12 of the route end, and critical steps
                // more than 200 ahead.
                if (s.type == TurnType.LEG || completedIds.contains(s.id)) continue;
                if (lastPrompt != null && lastPrompt.step == s) continue;
                if (routeDistance > s.expireDistance) continue;
                if (routeDistance >= route.totalLength - 12.0 && s.type != TurnType.HANDOFF && s.type != TurnType.ARRIVAL) continue;
                boolean critical = s.type == TurnType.ADVANCE || s.type == TurnType.CRITICAL;
                if (critical && s.position - routeDistance > 200.0) continue;
                // Critical steps trigger on the lookahead distance and the rest on the plain
                // distance; the 0.01 absorbs rounding at the trigger point.
                if ((critical ? searchDistance : routeDistance) + 0.01 < s.trigger) continue;
                // An ADVANCE step is dropped once the lookahead is within 25 of its position,
                // because it would then overlap the turn prompt itself.
                if (s.type == TurnType.ADVANCE && searchDistance >= s.position - 25.0) continue;
                // Non-critical steps other than ARRIVAL and HANDOFF stay quiet within 180 of the
                // previous turn.
                if (!critical && route.distanceFromPreviousTurn(routeDistance) <= 180.0 && s.type != TurnType.ARRIVAL && s.type != TurnType.HANDOFF) continue;
                // Highest priority wins; on a tie the nearer position wins, so the first of two
                // equal steps is spoken first.
                if (best == null || priority(s) > priority(best) || (priority(s) == priority(best) && s.position < best.position)) best = s;
            }
            // A CRITICAL choice is discarded when another CRITICAL step lies between 3 past the
            // position and the chosen one, so turns are never announced out of order.
            if (best != null && best.type == TurnType.CRITICAL) {
                for (RouteStep s : route.steps) {
                    if (s.type == TurnType.CRITICAL && s.position < best.position && s.position > routeDistance + 3.0) {
                        best = null;
                        break;
                    }
                }
            }
            if (now < guideStartTime) return null;
            // A critical turn counts as close within 12 of the position or once the lookahead has
            // reached it.
            boolean criticalClose = best != null && best.type == TurnType.CRITICAL
                && (best.position - routeDistance <= 12.0 || best.position - searchDistance <= 0.0);
            // Requests made by the user are answered only for a close critical turn, and not while
            // still within 3 of a critical turn that was just announced.
            if (userTriggered) {
                if (!criticalClose) return null;
                RouteStep previous = lastPrompt == null ? null : lastPrompt.step;
                if (previous != null && previous.type == TurnType.CRITICAL && routeDistance <= previous.position + 3.0) return null;
            } else if (best != null) {
                // With no previous prompt, elapsed is Long.MAX_VALUE and always clears the gap;
                // otherwise the gap is 1 s for CRITICAL, 2.5 s for priority 1 or more, and 25 s
                // for the rest, unless the turn is close.
                long elapsed = lastPromptTime < 0L ? Long.MAX_VALUE : now - lastPromptTime;
                if (elapsed < (best.type == TurnType.CRITICAL ? 1_000L : priority(best) >= 1 ? 2_500L : 25_000L) && !criticalClose) {
                    return null;
                }
            }
            String text = "请沿规划路线步行。";
            if (best != null) {
                if (best.type == TurnType.HANDOFF) {
                    text = best.text;
                } else if (best.type == TurnType.LEG) {
                    text = routeDistance >= route.totalLength
                        ? "请沿规划路线步行。"
                        : NavigationState.describeStraightDistance(route.distanceToNextTurn(routeDistance));
                } else if (best.type == TurnType.CRUISE || best.type == TurnType.STRAIGHT || best.type == TurnType.ARRIVAL || best.type == TurnType.BEND) {
                    text = best.text;
                } else if (!best.text.startsWith("驶入环岛")) {
                    double distance = Math.max(0.0, best.position - searchDistance);
                    // Distances up to 25 round to the nearest 5 and larger ones to the nearest 10,
                    // clamped to 10–150. For example 23 gives 25, 87 gives 90, 3 gives 10 and 400
                    // gives 150.
                    int rounded = (int) Math.max(10L, Math.min(150L, Math.round(distance / (distance <= 25.0 ? 5 : 10)) * (distance <= 25.0 ? 5L : 10L)));
                    RouteStep next = route.findNextStep(best);
                    // The step's suffix is added only for ADVANCE steps whose next step is within
                    // 200 of the position.
                    String hint = best.type == TurnType.ADVANCE && next != null && next.position - routeDistance <= 200.0 ? best.suffix : "";
                    int ahead = 0;
                    boolean targetSeen = false;
                    // Counts junctions more than 3 ahead up to the target's maneuver index; if the
                    // target's own index is missing from the list, one is added for it. The
                    // ordinal is spoken only for counts from 2 to 10.
                    for (int index : route.route.getJunctionIndices()) {
                        if (index < 0 || index >= route.maneuverDistances.length || !(route.maneuverDistances[index] > routeDistance + 3.0)) continue;
                        if (index <= best.maneuverIndex) {
                            ahead++;
                            targetSeen |= index == best.maneuverIndex;
                        }
                    }
                    if (!targetSeen) ahead++;
                    text = "前方" + rounded + "米，" + (ahead > 1 && ahead <= 10
                        ? Strings.concatIntBetween(ahead, "第", "个路口，") : "") + best.text + hint;
                } else {
                    text = best.type == TurnType.ADVANCE ? "前方路口，" + best.text : "驶入环岛";
                }
                return new VoicePrompt(best, text, false);
            }
            // A reminder on long straights, given only when the last prompt was at least 10
            // minutes and 10000 of distance ago and the next turn is more than 1000 away.
            if (!userTriggered && lastPromptTime >= 0L && now - lastPromptTime >= 600_000L && routeDistance - lastPromptDistance >= 10_000.0 && route.distanceToNextTurn(routeDistance) > 1000.0) {
                if (!(routeDistance >= route.totalLength)) text = NavigationState.describeStraightDistance(route.distanceToNextTurn(routeDistance));
                return new VoicePrompt(null, text, false);
            }
            return null;
        }
        fastPathEnabled = fastPath;

        // 跟踪连续推进状态，供沿路继续提示使用
        ModeTransitionState tracker = speedTracker;
        double trackedDistance = route.progressDistance(progress);
        // The tracker advances only on fast-path updates that carry fix, speed and bearing while
        // on route, and only at or above tracker.scale speed with a finite distance.
        boolean tracking = fix.hasFix && fix.hasSpeed && !progress.hasArrived() && !progress.isOffRoute() && !progress.isApproachingStart() && fastPath && fix.hasBearing;
        boolean active = tracking
            && !Double.isInfinite(trackedDistance) && !Double.isNaN(trackedDistance)
            && !Double.isInfinite(fix.speed) && !Double.isNaN(fix.speed)
            && fix.speed >= tracker.scale;
        // The previous update must be within 10 s, by both wall clock and fix time, and neither
        // clock may go backwards. An inactive update sets lastUpdateMillis to -1, so progress is only
        // counted from the second consecutive active update.
        boolean continuous = tracker.lastSeenMillis >= 0L && now >= tracker.lastSeenMillis && now - tracker.lastSeenMillis <= 10_000L
            && tracker.lastUpdateMillis >= 0L && fix.timeMillis >= tracker.lastUpdateMillis && fix.timeMillis - tracker.lastUpdateMillis <= 10_000L;
        if (active && continuous) {
            // latestScore keeps the farthest distance seen; the progress mark and its time move
            // only after 2 or more of new progress. Example: mark at 100, latest 101.5 leaves it
            // unchanged, and latest 102 moves it.
            double latest = Math.max(tracker.latestScore, trackedDistance);
            tracker.latestScore = latest;
            if (latest - tracker.speedSum >= 2.0) {
                tracker.speedSum = latest;
                tracker.lastFixMillis = now;
            }
        } else {
            // Any inactive or broken update restarts the tracker at the current distance, with a
            // non-finite distance replaced by 0, so its scores never hold NaN or infinity.
            tracker.currentMode = DetailLevel.BALANCED;
            tracker.pendingMode = null;
            tracker.firstSeenMillis = now;
            if (Double.isInfinite(trackedDistance) || Double.isNaN(trackedDistance)) {
                trackedDistance = 0.0;
            }
            tracker.speedSum = trackedDistance;
            tracker.latestScore = trackedDistance;
            tracker.averageScore = trackedDistance;
            tracker.lastFixMillis = -1L;
        }
        tracker.enabled = active;
        tracker.lastSeenMillis = now;
        tracker.lastUpdateMillis = active ? fix.timeMillis : -1L;
        speedTracker.updateMode(route.densityProfile.classify(route.progressDistance(progress)), now);

        // These early returns come after the tracker update, so the tracker stays current even on
        // updates that produce no prompt.
        if (!fix.hasFix) return null;
        if (progress.hasArrived() || progress.isOffRoute()) return null;
        if (progress.isApproachingStart()) {
            return !userTriggered && !started && now >= guideStartTime
                    ? new VoicePrompt(null, "请先到导航起始位置", false)
                    : null;
        }

        routeDistance = route.progressDistance(progress);

        if (fix.hasSpeed) {
            // On the first speed fix, or after a gap of more than 5 s, every non-LEG, non-ARRIVAL,
            // non-HANDOFF step behind the position is marked done, so steps passed during the gap
            // are never announced late.
            if (lastUpdateTime == 0L || fix.timeMillis - lastUpdateTime > 5000L) {
                for (RouteStep s : route.steps) {
                    if (s.position < routeDistance && s.type != TurnType.LEG && s.type != TurnType.ARRIVAL && s.type != TurnType.HANDOFF) {
                        completedIds.add(s.id);
                    }
                }
            }
            // Taking the max keeps an out-of-order older fix from moving lastUpdateTime backwards.
            lastUpdateTime = Math.max(lastUpdateTime, fix.timeMillis);
        }
        if (fix.hasSpeed) {
            maxReached = Math.max(maxReached, routeDistance);
        }

        // Without the fast path only a LEG step at position 0 can be spoken, at least 900 ms after
        // the last prompt; below 1.2 speed a fixed line replaces the generated guidance.
        if (!fastPath) {
            if (!fix.hasSpeed || now < guideStartTime || userTriggered || (lastPromptTime >= 0L && (now - lastPromptTime) < 900L)) return null;

            for (RouteStep s : route.steps) {
                if (s.type != TurnType.LEG) continue;
                if (s.position != 0.0 || completedIds.contains(s.id) || checkPassed(s)) continue;
                String text = fix.speed >= 1.2 ? route.buildGuidanceText(routeDistance, fix, true) : "请沿导航线路行驶";
                return new VoicePrompt(s, text, false);
            }
            return null;
        }

        if (!fix.hasSpeed) return null;

        double d = route.distanceFromPreviousTurn(routeDistance);
        double speed = fix.speed;
        double latency = fix.fixAgeSeconds;
        double speechDelay = fix.speechDelay;
        String voice = fix.voice;
        RouteStep best = null;
        for (RouteStep s : route.steps) {
            if (completedIds.contains(s.id)) continue;
            if (lastPrompt != null && lastPrompt.step == s) continue;
            if (checkPassed(s)) continue;
            if (routeDistance >= route.totalLength - 12.0 && s.type != TurnType.HANDOFF && s.type != TurnType.ARRIVAL) continue;
            // dd is how far ahead the step lies; the timing checks below turn it into seconds as
            // dd / speed minus fix age.
            double dd = s.position - routeDistance;
            boolean nearPacing = s.type == TurnType.ADVANCE || s.type == TurnType.STRAIGHT_ADVANCE || s.type == TurnType.CRITICAL;
            double activationDistance = s.trigger;
            if (s.type == TurnType.HANDOFF) {
                if (routeDistance < activationDistance) continue;
            } else if (nearPacing) {
                // Pacing steps are considered only within 200 and only once the nearest CRITICAL
                // or STRAIGHT step before them is behind the user.
                if (dd > 200.0 || !isCriticalBehind(s, fix)) continue;
                double leadDistance = s.type == TurnType.STRAIGHT_ADVANCE
                    ? NavigationState.straightLeadDistance(fix)
                    : Math.max(30.0, NavigationState.turnLeadDistance(s, fix));
                if (s.type == TurnType.ADVANCE || s.type == TurnType.STRAIGHT_ADVANCE) {
                    // Advance prompts are skipped once the user is already inside the turn's lead
                    // distance or is still beyond the route's maximum trigger distance.
                    if (ignoredJunctions.contains(s.maneuverIndex) || dd <= leadDistance) continue;
                    if (dd > route.maxTriggerDistance(s, routeDistance, fix)) continue;
                    if (s.type == TurnType.ADVANCE && speed >= 1.2) {
                        String maneuver = route.buildInstruction(s, routeDistance, fix, options);
                        if (maneuver.contains("，随后")) {
                            RouteStep following = route.findChainedStep(s);
                            // A chained prompt needs enough time before this turn for its full
                            // text plus 1.5 s, and enough time before the chained turn for the
                            // speech plus 0.5 s. Example: dd 100, speed 5, fix age 1 gives 19 s of
                            // time to work with.
                            if (dd / speed - latency <= SpeechTiming.estimateManeuverClearance(maneuver, voice) + speechDelay + 1.5
                                || following != null && (following.position - routeDistance) / speed - latency <= SpeechTiming.estimateLeadDistance(maneuver, voice) + speechDelay + 0.5) {
                                continue;
                            }
                        } else if ((dd - leadDistance) / speed - latency <= SpeechTiming.estimateLeadDistance(maneuver, voice) + speechDelay + 0.1) {
                            continue;
                        }
                    }
                    if (s.type == TurnType.STRAIGHT_ADVANCE && speed >= 1.2) {
                        double spokenDuration = SpeechTiming.estimateLeadDistance(route.buildInstruction(s, routeDistance, fix, options), voice) + speechDelay;
                        // A STRAIGHT_ADVANCE prompt needs time for a short straight cue and its
                        // own text, plus 1.5 s.
                        if (dd / speed - latency <= SpeechTiming.estimateLeadDistance("直行", voice) + spokenDuration + 1.5) continue;
                    }
                    RouteStep followingAdvance = route.findNextStep(s);
                    if (followingAdvance != null && !route.isMinorStep(followingAdvance)) {
                        double gap = followingAdvance.position - s.position;
                        // The advance is skipped when a non-minor following step is within 80 and
                        // within the distance covered while its text is spoken plus 3 s, while
                        // that step is still more than 200 away.
                        if (gap <= 80.0 && gap <= (SpeechTiming.estimateLeadDistance(followingAdvance.text, voice) + speechDelay + 3.0) * speed && followingAdvance.position - routeDistance > 200.0) continue;
                    }
                } else if (dd > leadDistance) {
                    continue;
                }
            } else if (s.type != TurnType.BEND) {
                if (s.type == TurnType.LEG) {
                    String legText = route.buildGuidanceText(routeDistance, fix, false);
                    // A LEG counts as far when it does not start at 0 or the last turn is over 200
                    // back; then its text must fit a speech window and finish before the next
                    // turn.
                    boolean far = s.position > 0.0 || d > 200.0;
                    if (far && !route.hasSpeechWindow(routeDistance, fix, legText) || routeDistance < activationDistance
                        || !route.fitsBeforeNextTurn(routeDistance, fix, legText) && far) {
                        continue;
                    }
                } else if (s.type == TurnType.ARRIVAL) {
                    // ARRIVAL waits until it is within the straight-ahead lead distance and its
                    // text fits before the next turn.
                    if (dd > TurnDistanceEstimator.estimateLeadDistance(fix, false, "直行")) continue;
                    if (!route.fitsBeforeNextTurn(routeDistance, fix, route.buildInstruction(s, routeDistance, fix, options))) continue;
                } else {
                    // CRUISE steps need 35 of travel since the last prompt.
                    if (s.type == TurnType.CRUISE && lastPromptTime >= 0L && routeDistance - lastPromptDistance < 35.0) continue;
                    if (s.type == TurnType.STRAIGHT) {
                        // STRAIGHT steps trigger a straight lead distance before their position,
                        // and only when no critical turn would be crowded by them.
                        activationDistance = s.position - NavigationState.straightLeadDistance(fix);
                        if (!isCriticalBehind(s, fix) || !isClearOfCritical(s, fix)) continue;
                    } else if (!route.hasSpeechWindow(routeDistance, fix, s.text)) {
                        continue;
                    }
                    if (routeDistance < activationDistance) continue;
                }
            } else if (dd > Math.max(80.0, (latency + 12.0 + speechDelay) * speed)) {
                continue;
            }
            if (best == null || priority(s) > priority(best) || (priority(s) == priority(best) && s.position < best.position)) best = s;
        }
        if (best == null) {
            // With nothing to announce, the continue-on-road line is offered; it is the only
            // prompt here created with a true flag.
            return !userTriggered && now >= guideStartTime && canContinueOnRoad(progress, now, fix)
                    ? new VoicePrompt(null, "沿当前道路继续行驶", true)
                    : null;
        }

        String text = route.buildInstruction(best, routeDistance, fix, options);
        // Despite its name this is seconds until the step, with speed floored at 1.2: 60 ahead at
        // speed 2 with age 1 gives 29 s.
        double effectiveDistance = (best.position - routeDistance) / Math.max(1.2, speed) - latency;
        // A special maneuver ignores guideStartTime and the minimum gap, because it is about to
        // happen.
        boolean specialManeuver = (best.type == TurnType.HANDOFF && best.text.equals("目的地在您附近，离您还有一段距离，请步行到达"))
            || (best.type == TurnType.CRITICAL || best.type == TurnType.BEND || best.type == TurnType.STRAIGHT)
                && effectiveDistance <= SpeechTiming.estimateManeuverClearance(text, voice) + speechDelay + 3.0;
        if (best.type == TurnType.STRAIGHT && userTriggered && (lastPrompt == null || priority(lastPrompt.step) < 2) && effectiveDistance <= SpeechTiming.estimateLeadDistance(text, voice) + tolerance + speechDelay + 3.0) specialManeuver = true;
        if (now < guideStartTime && !specialManeuver) return null;

        if (userTriggered) {
            RouteStep previous = lastPrompt == null ? null : lastPrompt.step;
            if (best.type == TurnType.CRITICAL && previous != null && previous.type == TurnType.BEND
                && effectiveDistance > SpeechTiming.estimateManeuverClearance(text, voice) + tolerance + speechDelay + 1.5) return null;
            // When the last prompt already chained this maneuver with "，随后", a user request is
            // ignored while the maneuver is still more than tolerance seconds away.
            if (previous != null && (previous.type == TurnType.CRITICAL || previous.type == TurnType.ADVANCE) && lastPrompt.text.contains("，随后")) {
                RouteStep chained = route.findChainedStep(previous);
                if (chained != null && chained.maneuverIndex == best.maneuverIndex && tolerance < (chained.position - routeDistance) / Math.max(1.2, speed) - latency) return null;
            }
            if (previous != null && previous.maneuverIndex == best.maneuverIndex && lastPrompt.text.contains("，随后")) {
                RouteStep maneuver = route.findChainedStep(previous);
                boolean straightDue = best.type == TurnType.STRAIGHT && effectiveDistance <= SpeechTiming.estimateLeadDistance(text, voice) + tolerance + speechDelay + 1.0;
                if (!straightDue && maneuver != null && maneuver.position - routeDistance > (tolerance + latency + speechDelay) * speed) return null;
            }
            boolean advanceReady = false;
            // An ADVANCE answers a user request only after no priority-2-or-higher prompt, and
            // once within speech time plus margins times speed plus the advance lead distance.
            if (best.type == TurnType.ADVANCE && (lastPrompt == null || priority(lastPrompt.step) < 2)) {
                double lead = TurnDistanceEstimator.estimateLeadDistance(fix, true, route.advanceText(best, routeDistance));
                advanceReady = best.position - routeDistance <= (SpeechTiming.estimateLeadDistance(text, voice) + tolerance + speechDelay + 3.5) * speed + lead;
            }
            if (!specialManeuver && !advanceReady) return null;

            if (previous != null && previous.type == TurnType.CRITICAL && routeDistance <= previous.position + 3.0) return null;
        } else {
            long currentMinGap;
            // Minimum gaps: 900 ms for the start LEG, 1 s for CRITICAL, 2.5 s for other steps of
            // priority 1 or more, and 35 s for the rest; STRAIGHT reaches the last branch, which
            // yields 2.5 s.
            if (best.type == TurnType.LEG && best.position == 0.0) currentMinGap = 900L;
            else if (best.type == TurnType.CRITICAL) currentMinGap = 1_000L;
            else if (best.type != TurnType.STRAIGHT) currentMinGap = priority(best) >= 1 ? 2_500L : 35_000L;
            else currentMinGap = best.type == TurnType.STRAIGHT || best.type == TurnType.STRAIGHT_ADVANCE ? 2_500L : 30_000L;

            if (lastPromptTime >= 0L && (now - lastPromptTime) < currentMinGap && !specialManeuver) return null;
        }

        return new VoicePrompt(best, text, false);
    }

    /**
     * 在该点播报后，前方每个关键转向是否仍留有足够的播报距离。
     */
    public final boolean isClearOfCritical(RouteStep step, GeoPoint fix) {
        // close is the distance covered while this step is spoken, plus speech delay, fix age and
        // 1 s.
        double close = (SpeechTiming.estimateLeadDistance(step.text, fix.voice) + fix.speechDelay + fix.fixAgeSeconds + 1.0) * fix.speed;
        for (RouteStep critical : route.steps) {
            // Each CRITICAL turn ahead must lie beyond the step, and far enough away to hold both
            // its own speech distance and close.
            if (critical.position < routeDistance || critical.type != TurnType.CRITICAL) continue;
            if (critical.position <= step.position) return false;
            double criticalLead = (SpeechTiming.estimateLeadDistance(SpokenText.normalize(critical.text), fix.voice) + fix.speechDelay) * fix.speed;
            if (critical.position - routeDistance < criticalLead + close) return false;
        }
        return true;
    }

    /**
     * 该点之前最近的关键转向或直行点是否已被越过。
     */
    public final boolean isCriticalBehind(RouteStep step, GeoPoint fix) {
        RouteStep behind = null;
        for (RouteStep s : route.steps) {
            // Finds the nearest CRITICAL or STRAIGHT step lying more than 0.1 before this step.
            if ((s.type == TurnType.CRITICAL || s.type == TurnType.STRAIGHT) && s.position < step.position - 0.1 && (behind == null || s.position > behind.position)) behind = s;
        }
        double behindDistance = behind == null ? 0.0 : behind.position;
        // With no such step the target is 0, so this is true for any non-negative position; a step
        // within 1 ahead also counts as reached.
        if (1.0 + routeDistance >= behindDistance) return true;
        // Otherwise the position is projected forward by fix age × speed; if that still falls
        // short, the step is ahead, and if not, it counts only if it is already done.
        if (Math.max(0.0, fix.fixAgeSeconds) * fix.speed + routeDistance < behindDistance) return false;
        return behind != null && completedIds.contains(behind.id);
    }

    /**
     * 无转向可播时，判断是否可以提示沿当前道路继续行驶。
     */
    public final boolean canContinueOnRoad(ZallenoNavigationProgress progress, long now, GeoPoint fix) {
        // Requires the fast path, an active tracker updated within 8 s, and a progress mark within
        // 10 s.
        if (!fastPathEnabled || !speedTracker.enabled || speedTracker.lastSeenMillis < 0L || now < speedTracker.lastSeenMillis || now - speedTracker.lastSeenMillis > 8_000L || speedTracker.lastFixMillis < 0L || now - speedTracker.lastFixMillis > 10_000L || speedTracker.firstSeenMillis < 0L) return false;
        DetailLevel level = speedTracker.currentMode;
        // Per mode, a minimum time since the tracker reset and a minimum distance gained are
        // required; BALANCED takes them from the tracker's own fields, and the other modes use
        // constants that depend on whether scale is below 1.0.
        if (now - speedTracker.firstSeenMillis < (level == DetailLevel.BALANCED ? speedTracker.createdAtMillis : speedTracker.scale < 1.0 ? level == DetailLevel.DENSE ? 150_000 : 300_000 : level == DetailLevel.DENSE ? 75_000 : 180_000)
            || !(speedTracker.latestScore - speedTracker.averageScore >= (level == DetailLevel.BALANCED ? speedTracker.minSpeed : speedTracker.scale < 1.0 ? level == DetailLevel.DENSE ? 80 : 150 : level == DetailLevel.DENSE ? 90 : 200))
            || now < speedTracker.windowStartMillis
            || !fix.hasFix || !fix.hasSpeed || !fix.hasBearing || fix.speed < 1.2 || fix.fixAgeSeconds > 5.0 || progress.hasArrived() || progress.isOffRoute() || progress.isApproachingStart()) return false;
        double currentDistance = route.progressDistance(progress);
        if (currentDistance >= route.totalLength) return false;
        // The next turn must be farther than max(120, 20 s of travel); at speed 8 that is 160.
        return route.distanceToNextTurn(currentDistance) > Math.max(120.0, fix.speed * 20.0)
            && route.hasSpeechWindow(currentDistance, fix, "沿当前道路继续行驶")
            && route.fitsBeforeNextTurn(currentDistance, fix, "沿当前道路继续行驶");
    }

}
