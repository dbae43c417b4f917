/*
 * Implements the GuidanceTracker callbacks by writing their results into the shared fields of the
 * foreground service it wraps: route, progress snapshot, route health, status text, closure
 * monitor and telemetry counters. Route changes, arrival, reroute start and failure, and progress
 * updates each call updateNotification after changing state. Progress updates also drive the
 * closure monitor. It polls warnings for the current route, chooses between retrying a road
 * closure and inspecting construction warnings, and may start a spoken construction warning. That
 * speech request is then followed in onRequestEvent, so the two methods share the lock tracker's
 * activeWarningId and requestId.
 */
package app.navigation2;

import android.os.SystemClock;

import app.location.DispatchRunnable;
import app.location.LocationConstants;
import app.location.LocationFix;
import app.map.MultiTaskRunnable;
import app.maps.support.ApiRequest;
import app.delivery.ui.Strings;
import app.navigation.GuidanceTracker;
import app.navigation.NavigationController;
import app.navigation.ProgressSnapshot;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.ClosureWarning;
import cn.zalleno.mapsdk.internal.FileDeleteTask;
import cn.zalleno.mapsdk.internal.GeoPoint;
import cn.zalleno.mapsdk.internal.NavigationState;
import cn.zalleno.mapsdk.internal.RecoveryAction;
import cn.zalleno.mapsdk.internal.RoadSnap;
import cn.zalleno.mapsdk.internal.SegmentLockTracker;
import cn.zalleno.mapsdk.internal.VoiceGuide;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the service reference; all state it reads and writes lives on that service.
 */
public final class NavigationEventListener implements GuidanceTracker {
    public final NavigationForegroundService service;

    public NavigationEventListener(NavigationForegroundService service){
        this.service = service;
    }

    /**
     * Swaps in a new route. It clears pending work, the pending route change and stale progress,
     * restores or builds a request snapshot, and resets route health. It then persists state and
     * refreshes the views, the overlay and the notification.
     */
    @Override
    public void onRouteChanged(ZallenoRoute route) {
        this.service.cancelPendingWork();
        this.service.pendingRouteChange = null;
        this.service.progressSnapshot = null;
        this.service.route = route;
        this.service.statusText = "线路已修改";
        NavigationForegroundService service = this.service;
        // If no snapshot is restored here, the check further down builds a fresh one, but only
        // when a marker exists.
        service.routeSnapshot = FileStore.restoreSnapshot(service, service.origin, service.destination, route);
        // This is an identity comparison: only the exact offline route object counts as offline.
        // epoch increases on both branches, so any epoch value captured before this change no
        // longer matches the current one.
        if (route == this.service.offlineRoute) {
            RouteHealth health = this.service.routeHealth;
            health.state = CueTimer.OFFLINE;
            // -1 means no start time. The ticker's online check requires stateSince >= 0 and the
            // CHECKING state, so it cannot fire from this state alone.
            health.stateSince = -1L;
            health.offline = true;
            health.epoch += 1L;
            this.service.usingOfflineRoute = true;
        } else {
            RouteHealth health = this.service.routeHealth;
            // This uses elapsedRealtime, the same monotonic clock the ticker compares stateSince
            // against.
            long now = SystemClock.elapsedRealtime();
            health.offline = false;
            health.stateSince = now;
            health.state = CueTimer.ONLINE;
            health.epoch += 1L;
            this.service.usingOfflineRoute = false;
        }

        if (this.service.routeSnapshot == null && this.service.marker != null) {
            service = this.service;
            // The fallback snapshot is stamped with wall-clock time, unlike the monotonic times
            // used for route health.
            service.routeSnapshot = new RouteRequest(route, service.origin, service.destination, service.config.mode, this.service.waypoints, System.currentTimeMillis());
        }

        NavigationForegroundService owner = this.service;
        RouteRequest snapshot = owner.routeSnapshot;
        if (snapshot != null) {
            // Hands the snapshot to the service executor as a MultiTaskRunnable, so this callback
            // does not wait for that work.
            owner.executor.execute(new MultiTaskRunnable(2, owner, snapshot, true));
        }
        service = this.service;
        TelemetryReporter telemetry = service.telemetry;
        String source;
        // Logs the route source using the same identity test against offlineRoute as above.
        if(route == service.offlineRoute) {
            source = "offline";
        }else {
            source = "online";
        }
        telemetry.log("route-source", source);

        // State is persisted first, then the views, overlay and notification are refreshed, so all
        // of them read the new route and status text.
        this.service.saveNavigationState();
        this.service.refreshRouteViews();
        this.service.refreshOverlay();
        this.service.updateNotification();
    }

    /**
     * Stops tracking and pending work, and deletes the interrupted-navigation file on the shared
     * DelayedTask executor. It then dismisses the guidance view, ends the session as arrived and
     * publishes the arrival status. stopRunnable is posted 15000 ms later, so the service keeps
     * running that long after arrival.
     */
    @Override
    public void onArrival(RouteRequest request) {
        NavigationForegroundService service = this.service;
        service.stopTracking();
        service.cancelPendingWork();
        ExecutorService executor = DelayedTask.executor;
        File file = new File(service.getFilesDir(), "interrupted-navigation.json");
        executor.execute(new FileDeleteTask(file, 1));
        service.guidanceView.dismiss();
        service.endSession("arrived");
        service.statusText = "已到达目的地";
        service.updateNotification();
        service.handler.postDelayed(service.stopRunnable, 15_000L);
    }

    @Override
    public void onStateUpdate(NavigationState state) {
        // Passes the whole state to the service unchanged.
        this.service.applyNavigationState(state);
    }

    @Override
    public void onRequestEvent(String event, String fallback, int errorCode, String messageKey, GeoPoint argument, Double distanceMeters, Map detail) {
        // Follows the lifecycle of the construction warning's speech request, then forwards every
        // event to the service.
        NavigationForegroundService service = this.service;
        ClosureMonitor monitor = service.closureMonitor;
        // Only events whose fallback equals the literal spoken when a construction warning starts,
        // and that carry a detail map, reach the lock tracker.
        if (monitor != null && "前方施工占道，小心驾驶".equals(fallback) && detail != null) {
            // The value is cast to Double, so a requestId of another type throws
            // ClassCastException. A missing key gives -1.0, which the sign test below rejects.
            double requestId = (Double) detail.getOrDefault("requestId", -1.0);
            long now = SystemClock.elapsedRealtime();
            SegmentLockTracker tracker = monitor.lockTracker;
            // Events count only while a warning is active and the id is a finite, non-negative
            // number.
            if (tracker.activeWarningId != null && !Double.isInfinite(requestId) && !Double.isNaN(requestId) && !(requestId < 0.0)) {
                if ("requested".equals(event)) {
                    // Starting a warning sets requestId to -1.0, so the first requested id binds
                    // and later ones are ignored. For example, requested 7.0 binds 7.0, then
                    // requested 8.0 changes nothing, finished 8.0 is ignored and finished 7.0
                    // calls finish(true).
                    if (tracker.requestId < 0.0) {
                        tracker.requestId = requestId;
                    }
                } else if (requestId == tracker.requestId) {
                    if ("finished".equals(event)) {
                        tracker.finish(true, now);
                    } else if ("failed".equals(event) || "interrupted".equals(event) || "skipped".equals(event)) {
                        tracker.finish(false, now);
                    }
                }
            }
        }

        Objects.toString(detail);
        int logLevel = LocationConstants.DEFAULT_STATE;
        // Forwarding happens for every event, whether or not the tracker used it.
        this.service.forwardRequestEvent(event, fallback, errorCode, messageKey, argument, distanceMeters, detail);
        // After a finished event, a DispatchRunnable is queued on the service handler, so it runs
        // later on the handler's thread rather than inside this callback.
        if ("finished".equals(event)) {
            service.handler.post(new DispatchRunnable(15, this));
        }
    }

    @Override
    public void onUnsupported(String event, String fallback, int errorCode, Map detail) {
        throw null;
    }
    
    /**
     * Counts each fix while the service runs: every fix adds to received, then either to accepted
     * or to a per-reason rejection tally. The ticker reads these counters into its runtime event
     * and clears them.
     */
    public void recordLocationSample(LocationFix fix, boolean accepted, String reason) {
        NavigationForegroundService service = this.service;
        if (service.running) {
            TelemetryReporter telemetry = service.telemetry;
            telemetry.received++;
            if (accepted) {
                telemetry.accepted++;
            } else {
                HashMap rejections = telemetry.rejections;
                // The tally is keyed by the reason string. A reason rejected twice within one tick
                // window maps to 2.
                rejections.put(reason, ((Integer) rejections.getOrDefault(reason, 0)).intValue() + 1);
            }
            float bearingAccuracy = fix.bearingAccuracy;
            float speedAccuracy = fix.speedAccuracy;
            int fixErrorCode = fix.errorCode;
            // The counters are updated before this block, so a JSONException loses only the
            // telemetry record.
            try {
                if (fixErrorCode != 0) {
                    telemetry.record(TelemetryReporter.event("location_error").put("code", fixErrorCode).put("message", fix.errorMessage).put("reason", reason));
                } else {
                    JSONObject measurement = TelemetryReporter.event("measurement").put("fixTime", fix.timeMillis).put("latitude", fix.latitude)
                            .put("longitude", fix.longitude).put("accuracy", fix.accuracy).put("provider", fix.provider).put("accepted", accepted)
                            .put("reason", reason);
                    // Speed and bearing are added only when the fix reports them. Accuracies are
                    // added only when finite, because JSONObject.put throws on NaN or infinite
                    // numbers, which would drop the whole measurement.
                    if (fix.hasSpeed) {
                        measurement.put("speed", fix.speed);
                    }
                    if (fix.hasBearing) {
                        measurement.put("bearing", fix.bearing);
                    }
                    if (!Float.isInfinite(speedAccuracy) && !Float.isNaN(speedAccuracy)) {
                        measurement.put("speedAccuracy", speedAccuracy);
                    }
                    if (!Float.isInfinite(bearingAccuracy) && !Float.isNaN(bearingAccuracy)) {
                        measurement.put("bearingAccuracy", bearingAccuracy);
                    }
                    telemetry.record(measurement);
                }
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public void onRerouteStarted() {
        // Only the status text and notification change; route and progress are left as they are.
        this.service.statusText = "正在重新规划线路";
        this.service.updateNotification();
    }

    @Override
    public void onProgressSample(ZallenoLocationSample rawFix, RoadSnap matchResult, ProgressSnapshot snapshot) {
        // Records one navigation event that pairs the raw fix position with the progress position,
        // remaining and maneuver distances, maneuver index and reliability and off-route flags.
        TelemetryReporter telemetry = this.service.telemetry;
        try {
            JSONObject sample = TelemetryReporter.event("navigation").put("fixTime", rawFix.getRecordedAtMillis()).put("rawLatitude", rawFix.getLocation().getLatitude()).put("rawLongitude", rawFix.getLocation().getLongitude());
            ZallenoNavigationProgress progress = snapshot.progress;
            JSONObject entry = sample.put("latitude", progress.getLocation().getLatitude()).put("longitude", progress.getLocation().getLongitude()).put("remaining", progress.getRemainingMeters()).put("maneuverDistance", progress.getDistanceToManeuverMeters()).put("maneuverIndex", progress.getManeuverIndex()).put("reliable", snapshot.valid).put("offRoute", progress.isOffRoute());
            // Road-match fields are added only when a match exists. roadDistance is added only
            // when finite, so a NaN does not make put throw and lose the whole sample.
            if(matchResult != null) {
                double roadDistance = matchResult.distanceMeters;
                entry.put("roadId", matchResult.roadId).put("matched", matchResult.snapped).put("margin", matchResult.margin);
                if (!Double.isInfinite(roadDistance) && !Double.isNaN(roadDistance)) {
                    entry.put("roadDistance", roadDistance);
                }
            }
            telemetry.record(entry);
        } catch (JSONException e) {
        }
    }

    @Override
    public void showStatus(String event) {
    }

    @Override
    public void onRerouteFailed(String reason) {
            NavigationForegroundService service = this.service;
            // With an active route still present, concatThree wraps the reason in a prefix and
            // suffix; without one, a separate prefix is used. In both cases the reason is also
            // reported as REROUTE_FAILED.
            service.statusText = service.hasActiveRoute() ? Strings.concatThree("重新规划未完成：", reason, "；原路线仍保留") : "重新规划失败：" + reason;
            service.reportError("REROUTE_FAILED", reason);
            service.updateNotification();
    }

    @Override
    public void onProgressUpdate(ProgressSnapshot state) {
        // The snapshot is stored even when invalid. State is saved only for a valid snapshot once
        // 10000 ms have passed since lastSavedAt.
        this.service.progressSnapshot = state;
        if(state.valid) {
            long monotonicNow = SystemClock.elapsedRealtime();
            if(monotonicNow - this.service.lastSavedAt >= 10_000L) {
                this.service.saveNavigationState();
            }
        }
        NavigationForegroundService service = this.service;
        ClosureMonitor monitor = service.closureMonitor;
        if (monitor != null) {
            ZallenoRoute currentRoute = service.route;
            long nowMs = SystemClock.elapsedRealtime();
            // A route change resets the monitor: the in-flight query is cancelled and the warnings
            // are cleared. A lastQueryAt of -20000 makes the next query eligible at once. A
            // lastEventsAt of -60001 puts sinceEvents above 60000, so inspection stays off until
            // lastEventsAt is updated.
            if (currentRoute != monitor.route) {
                ApiRequest request = monitor.request;
                if (request != null) {
                    request.cancel();
                }

                monitor.request = null;
                monitor.route = currentRoute;
                monitor.warnings = new JSONArray();
                monitor.lastQueryAt = -20_000L;
                monitor.lastEventsAt = -60_001L;
                monitor.resultCount = 0L;
                monitor.loaded = false;
            }

            ZallenoRoute monitoredRoute = monitor.route;
            if (monitoredRoute != null) {
                // At most one query is in flight at a time, and a new one starts at most every
                // 20000 ms. Both callbacks are Cue objects bound to this monitor and route.
                if (monitor.request == null && nowMs - monitor.lastQueryAt >= 20_000L) {
                    monitor.lastQueryAt = nowMs;
                    monitor.request = monitor.scheduler.send(new Cue(monitor, monitoredRoute), new Cue(monitor, monitoredRoute));
                }

                boolean closureActive = monitor.listener.service.controller.roadClosed;
                boolean reliableProgress = state.valid;
                boolean hasArrived = state.progress.hasArrived();
                boolean offRoute = state.progress.isOffRoute();
                long sinceEvents = nowMs - monitor.lastEventsAt;
                long sinceClosureRetry = nowMs - monitor.lastClosureRetryAt;
                RecoveryAction action;
                // Unreliable progress gives NONE. With a closure active, the closure is retried at
                // most every 20000 ms: 25 s since the last retry gives RETRY_CLOSURE, 12 s gives
                // NONE. Otherwise warnings are inspected only before arrival, while on route and
                // while events are at most 60000 ms old.
                if (reliableProgress) {
                    if (closureActive) {
                        if (sinceClosureRetry >= 20_000L) {
                            action = RecoveryAction.RETRY_CLOSURE;
                        } else {
                            action = RecoveryAction.NONE;
                        }
                    } else if (!hasArrived && !offRoute && sinceEvents <= 60_000L) {
                        action = RecoveryAction.INSPECT_EVENTS;
                    } else {
                        action = RecoveryAction.NONE;
                    }
                } else {
                    action = RecoveryAction.NONE;
                }

                if (action != RecoveryAction.NONE) {
                    if (action == RecoveryAction.RETRY_CLOSURE) {
                        monitor.lastClosureRetryAt = nowMs;
                        monitor.listener.service.controller.retryClosure();
                    } else {
                        // Distance travelled is route length minus remaining distance, floored at
                        // 0. For example, a 5000 m route with 3200 m left gives 1800.
                        double passedMeters = Math.max(0.0, monitor.route.getDistanceMeters() - state.progress.getRemainingMeters());
                        double speed = state.speedMps();
                        ArrayList<ClosureWarning> ahead = new ArrayList<>();
                        // Only CLOSURE and CONSTRUCTION entries become candidates. The id falls
                        // back from warningId to id to -1. A missing end takes the start value,
                        // and a missing start is NaN, which fails every finiteness test below.
                        for (int i = 0; i < monitor.warnings.length(); i++) {
                            JSONObject warning = monitor.warnings.optJSONObject(i);
                            if (warning != null) {
                                String kind = warning.optString("kind");
                                if ("CLOSURE".equals(kind) || "CONSTRUCTION".equals(kind)) {
                                    double alongMeters = warning.optDouble("alongMeters", Double.NaN);
                                    ahead.add(new ClosureWarning(warning.optLong("warningId", warning.optLong("id", -1L)),
                                            "CLOSURE".equals(kind), alongMeters,
                                            warning.optDouble("endAlongMeters", alongMeters)));
                                }
                            }
                        }

                        // Construction warnings whose ids appear in this set are skipped.
                        HashSet recentWarnings = monitor.lockTracker.recentWarnings(nowMs);
                        double distanceToManeuver = state.progress.getDistanceToManeuverMeters();
                        // Construction warnings also need the snapshot to be on route and not
                        // approaching the start.
                        boolean canWarn = state.onRoute && !state.progress.isApproachingStart();
                        ClosureWarning selected = null;
                        for (ClosureWarning warning : ahead) {
                            boolean closure = warning.closure;
                            double endMeters = warning.endMeters;
                            // A closure that is not yet fully behind us wins immediately.
                            if (closure && !Double.isInfinite(endMeters) && !Double.isNaN(endMeters) && !Double.isInfinite(passedMeters)
                                    && !Double.isNaN(passedMeters) && endMeters - passedMeters >= -15.0) {
                                // The tolerance is 15 m: with 1800 m passed, a closure ending at
                                // 1790 m is selected (-10), but one ending at 1780 m is not (-20).
                                // The break lets a closure replace any construction zone chosen
                                // earlier.
                                selected = warning;
                                break;
                            }
                            // A construction candidate needs finite start, end and passed values,
                            // an end not before its start, and an end not yet passed.
                            // distanceAhead goes negative while inside the zone.
                            if (!warning.closure && canWarn && !recentWarnings.contains(warning.id)) {
                                double startMeters = warning.startMeters;
                                if (!Double.isInfinite(startMeters) && !Double.isNaN(startMeters) && !Double.isInfinite(endMeters)
                                        && !Double.isNaN(endMeters) && !Double.isInfinite(passedMeters) && !Double.isNaN(passedMeters) && endMeters >= startMeters
                                        && passedMeters <= endMeters) {
                                    double distanceAhead = startMeters - passedMeters;
                                    double safeSpeed;
                                    // A non-finite or negative speed counts as 0.
                                    if (!Double.isInfinite(speed) && !Double.isNaN(speed)) {
                                        safeSpeed = Math.max(0.0, speed);
                                    } else {
                                        safeSpeed = 0.0;
                                    }
                                    // Warn about the nearest construction zone within a speed-dependent lookahead.
                                    if (distanceAhead <= Math.min(350.0, Math.max(80.0, safeSpeed * 15.0))
                                            && distanceToManeuver > 25.0
                                            && (selected == null || Math.max(0.0, distanceAhead) < Math.max(0.0, selected.startMeters - passedMeters))) {
                                        // The lookahead is 15 s of travel clamped to 80..350 m: 2
                                        // m/s gives 80, 10 m/s gives 150, 30 m/s gives 350.
                                        // Nothing is chosen within 25 m of a maneuver. Among
                                        // eligible zones the nearest wins, with negative distances
                                        // inside a zone counted as 0.
                                        selected = warning;
                                    }
                                }
                            }
                        }

                        if (selected != null) {
                            if (selected.closure) {
                                // A selected closure uses the same 20000 ms retry throttle as the
                                // decision above.
                                if (nowMs - monitor.lastClosureRetryAt >= 20_000L) {
                                    monitor.lastClosureRetryAt = nowMs;
                                    monitor.listener.service.controller.retryClosure();
                                }
                            } else {
                                SegmentLockTracker tracker = monitor.lockTracker;
                                long warningId = selected.id;
                                // A warning starts only when none is active and its id is not
                                // recent. Resetting requestId to -1.0 lets the next requested
                                // event bind its id in onRequestEvent.
                                if (!tracker.recentWarnings(nowMs).contains(warningId) && tracker.activeWarningId == null) {
                                    tracker.activeWarningId = warningId;
                                    tracker.requestId = -1.0;
                                    tracker.startedAt = nowMs;
                                    NavigationController controller = monitor.listener.service.controller;
                                    controller.refreshGuidance();
                                    VoiceGuide voice;
                                    // Speech is requested only with no road closure and voice
                                    // enabled, idle and with no focus request pending. Otherwise
                                    // the lock taken just above is released, so it does not block
                                    // later warnings.
                                    if (!controller.roadClosed && (voice = controller.voiceGuidance).enabled && !voice.speaking && !voice.focusRequestPending) {
                                        voice.rerouteFlag = true;
                                        // This literal must stay equal to the fallback text that
                                        // onRequestEvent matches, or speech events will no longer
                                        // reach the tracker.
                                        voice.requestSpeech("前方施工占道，小心驾驶");
                                    } else {
                                        SegmentLockTracker lockTracker = monitor.lockTracker;
                                        long selectedId = selected.id;
                                        Long activeId = lockTracker.activeWarningId;
                                        if (activeId != null && activeId.longValue() == selectedId) {
                                            lockTracker.activeWarningId = null;
                                            lockTracker.requestId = -1.0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        ZallenoNavigationProgress progress = this.service.currentProgress();
        NavigationForegroundService current = this.service;
        // While roadClosed is set, the closure text is shown. Otherwise the status is the
        // instruction plus the remaining meters, rounded, so 1234.6 shows as 1235.
        current.statusText = current.controller.roadClosed ? "前方封路，请勿驶入，正在寻找可通行路线" : progress.getInstruction() + " · 剩余 " + Math.round(progress.getRemainingMeters()) + " 米";
        int logLevel = LocationConstants.DEFAULT_STATE;
        this.service.updateNotification();
    }
}
