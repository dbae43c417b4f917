/*
 * One Runnable with three behaviours selected by taskType. Type 0 appends a validated location fix
 * to the recorder's open track and splits the track into parts when it grows too large. Type 1
 * opens a new journey if none is open. Any other type, always 2 from the service constructor,
 * applies the outcome of a route check to the foreground service. The run method casts owner and
 * payload according to taskType, so the constructor used and the type must agree. It reads and
 * updates the owner's fields directly.
 */
package cn.zalleno.mapsdk.internal;

import android.util.Log;

import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import java.util.UUID;

import app.navigation2.FileStore;
import navigation.RouteCheckState;
import app.offline.OfflineRouteCache;
import app.maps.support.ApiException;

import org.json.JSONObject;

public final class NavigationTrackTask implements Runnable {
    public final int taskType;
    public final Object owner;
    /**
     * Holds the location sample for type 0, the track name for type 1, and the check failure for
     * type 2.
     */
    public final Object payload;
    public final ZallenoRoute route;
    /**
     * For types 0 and 1 this is passed to finishTrack and startTrack. For type 2 it must equal the
     * service's activeStartMillis.
     */
    public final long startMillis;
    public final long sessionId;

    /**
     * Used for types 0 and 1, where owner is always the recorder.
     */
    public NavigationTrackTask(NavigationTrackRecorder owner, Object payload, ZallenoRoute route, long startMillis, long sessionId, int taskType) {
        this.taskType = taskType;
        this.owner = owner;
        this.payload = payload;
        this.route = route;
        this.startMillis = startMillis;
        this.sessionId = sessionId;
    }

    /**
     * Always builds a type 2 task, with the recheck id stored in sessionId.
     */
    public NavigationTrackTask(NavigationForegroundService owner, long startMillis, long recheckId, ZallenoRoute routeSnapshot, Exception error) {
        this.taskType = 2;
        this.owner = owner;
        this.startMillis = startMillis;
        this.sessionId = recheckId;
        this.route = routeSnapshot;
        this.payload = error;
    }

    @Override
    public final void run() {
        Exception exception;
        switch (taskType) {
            case 0: {
                NavigationTrackRecorder recorder = (NavigationTrackRecorder) this.owner;
                // Nothing is written when no track file is open, or when the sample or route is
                // null.
                if (recorder.currentFile != null) {
                    ZallenoLocationSample location = (ZallenoLocationSample) this.payload;
                    if (location != null) {
                        ZallenoRoute routeSnapshot = this.route;
                        if (routeSnapshot != null) {
                            try {
                                // trackedDistance holds the time of the last written fix (see
                                // below). A sample is dropped if it is not newer than that fix,
                                // earlier than 10 s before the track start, or more than 10 s in
                                // the future. For example, with startedAt 1,000,000 any sample
                                // before 990,000 is dropped.
                                if (location.getRecordedAtMillis() <= recorder.trackedDistance || location.getRecordedAtMillis() < recorder.header.getLong("startedAt") - 10000 || location.getRecordedAtMillis() > System.currentTimeMillis() + 10000) {
                                    return;
                                }
                                // Rejects non-finite coordinates, latitude beyond 85 degrees,
                                // longitude beyond 180 degrees, accuracy outside 0 to 10000 m, and
                                // a known speed above 150 m/s.
                                if (!Double.isInfinite(location.getLocation().getLatitude()) && !Double.isNaN(location.getLocation().getLatitude()) && !Double.isInfinite(location.getLocation().getLongitude()) && !Double.isNaN(location.getLocation().getLongitude()) && Math.abs(location.getLocation().getLatitude()) <= 85.0d && Math.abs(location.getLocation().getLongitude()) <= 180.0d && !Float.isInfinite(location.getAccuracyMeters()) && !Float.isNaN(location.getAccuracyMeters()) && location.getAccuracyMeters() >= 0.0f && location.getAccuracyMeters() <= 10000.0f && (!location.hasSpeed() || location.getSpeedMetersPerSecond() <= 150.0f)) {
                                    // Throttles writes to one fix per 900 ms, except for the first
                                    // fix. For example, after a fix at 5,000, a sample at 5,800 is
                                    // dropped and one at 5,900 is written.
                                    if (recorder.trackedDistance <= 0 || location.getRecordedAtMillis() - recorder.trackedDistance >= 900) {
                                        int samples = recorder.sampleCount;
                                        int plans = recorder.planCount;
                                        int points = recorder.pointCount;
                                        int size = routeSnapshot.getGeometry().size();
                                        // This is a reference comparison, so an equal but distinct
                                        // route object counts as a new plan.
                                        boolean hasNewPlan = routeSnapshot != recorder.route;
                                        // Wall-clock time since the header's startedAt. With at
                                        // least 2 samples, 300,000 ms (five minutes) forces a
                                        // split.
                                        long duration = System.currentTimeMillis() - recorder.header.getLong("startedAt");
                                        long closedAt = this.startMillis;
                                        long closedSample = this.sessionId;
                                        // Start a new part when the current one has grown too large or too long.
                                        if (samples >= 10000 || (samples >= 2 && duration >= 300000)) {
                                            // The name is read before finishTrack so the next part
                                            // reuses it. partIndex grows, but journeyId stays the
                                            // same.
                                            String name = recorder.header.getString("name");
                                            recorder.finishTrack("interrupted", closedAt, closedSample);
                                            recorder.partIndex = recorder.partIndex + 1;
                                            recorder.startTrack(name, routeSnapshot, closedAt, closedSample);
                                        } else if (hasNewPlan && (plans >= 50 || points + size > 45000)) {
                                            String name = recorder.header.getString("name");
                                            recorder.finishTrack("interrupted", closedAt, closedSample);
                                            recorder.partIndex = recorder.partIndex + 1;
                                            recorder.startTrack(name, routeSnapshot, closedAt, closedSample);
                                        }
                                        // The comparison is repeated after a possible split
                                        // instead of reusing hasNewPlan. The plan is recorded only
                                        // while recorder.route still differs.
                                        if (routeSnapshot != recorder.route) {
                                            recorder.recordPlan(new NavigationState(routeSnapshot), closedAt, false);
                                            recorder.route = routeSnapshot;
                                        }
                                        // Unknown speed and bearing are written as 0.0, with
                                        // speedKnown and bearingKnown telling them apart.
                                        // elapsedMillis is (closedSample - startedAt) minus how
                                        // far the fix lags closedAt, with both the lag and the
                                        // result clamped at 0. For example, 12,000 - 2,000 -
                                        // (50,000 - 49,700) = 9,700.
                                        JSONObject fixLine = new JSONObject().put("fix", new JSONObject().put("latitude", location.getLocation().getLatitude()).put("longitude", location.getLocation().getLongitude()).put("accuracy", (double) location.getAccuracyMeters()).put("speed", location.hasSpeed() ? (double) location.getSpeedMetersPerSecond() : 0.0d).put("bearing", location.hasBearing() ? (double) location.getBearingDegrees() : 0.0d).put("time", location.getRecordedAtMillis()).put("_mock", location.getMock() == null ? JSONObject.NULL : location.getMock()).put("speedKnown", location.hasSpeed()).put("bearingKnown", location.hasBearing()).put("speedAccuracy", (Float.isInfinite(location.getSpeedAccuracyMetersPerSecond()) || Float.isNaN(location.getSpeedAccuracyMetersPerSecond()) || location.getSpeedAccuracyMetersPerSecond() < 0.0f) ? JSONObject.NULL : Float.valueOf(location.getSpeedAccuracyMetersPerSecond())).put("elapsedMillis", Math.max(0, (closedSample - recorder.startedAt) - Math.max(0, closedAt - location.getRecordedAtMillis()))));
                                        recorder.writeLine(fixLine);
                                        // Counters and the last-fix time change only after
                                        // writeLine returns, so a failed write does not block a
                                        // later sample.
                                        recorder.sampleCount = recorder.sampleCount + 1;
                                        recorder.trackedDistance = location.getRecordedAtMillis();
                                        return;
                                    } else {
                                        return;
                                    }
                                } else {
                                    return;
                                }
                            } catch (Exception error) {
                                exception = error;
                            }
                            // Any exception, including a missing header key, is logged. The sample
                            // is not retried.
                            Log.w("NavigationTrack", "记录轨迹失败，保留原文件", exception);
                        }
                    }
                }
                return;
            }
            case 1: {
                String name = (String) this.payload;
                ZallenoRoute routeSnapshot2 = this.route;
                long startedAt = this.startMillis;
                long firstSample = this.sessionId;
                NavigationTrackRecorder recorder2 = (NavigationTrackRecorder) this.owner;
                // A start request while a track file is already open is ignored.
                if (recorder2.currentFile == null) {
                    try {
                        // Each journey gets a fresh random id and restarts at part 0. Parts
                        // created later by splits share this id.
                        recorder2.journeyId = UUID.randomUUID().toString();
                        recorder2.partIndex = 0;
                        recorder2.startTrack(name, routeSnapshot2, startedAt, firstSample);
                        return;
                    } catch (Exception exception2) {
                        Log.w("NavigationTrack", "无法建立轨迹记录", exception2);
                        return;
                    }
                }
                return;
            }
            default: {
                NavigationForegroundService service = (NavigationForegroundService) this.owner;
                long startId = this.startMillis;
                long checkId = this.sessionId;
                ZallenoRoute checkedRoute = this.route;
                Exception checkFailure = (Exception) this.payload;
                // A result is applied only while the service is still running and unstopped, and
                // still in the run identified by activeStartMillis. Results from an earlier run
                // are ignored.
                if (!service.stopped && service.running && service.activeStartMillis == startId) {
                    boolean act;
                    RouteCheckState state = service.checkState;
                    if (!state.pending || checkId != state.checkId) {
                        act = false;
                    } else {
                        act = true;
                    }
                    // The pending flag and pendingCheck are cleared even when the check id is
                    // stale. Only a matching id and an identical route go on to handle the
                    // failure.
                    state.pending = false;
                    service.pendingCheck = null;
                    if (!act || service.route != checkedRoute) {
                        return;
                    }
                    // Walks the cause chain. The first ApiException that is an authorization
                    // failure or carries ROAD_CLOSED decides the outcome and returns.
                    Throwable cursor = checkFailure;
                    while (cursor != null) {
                        if (cursor instanceof ApiException) {
                            ApiException apiException = (ApiException) cursor;
                            if (apiException.isAuthFailure()) {
                                // The saved route is cleared in memory and in FileStore before the
                                // error is reported, so it is not reused.
                                service.storedRoute = null;
                                FileStore.clearRoute(service, service.storeKey, service.storeId);
                                service.reportError("NAVIGATION_AUTHORIZATION", "导航授权已被拒绝，请联网检查授权");
                                return;
                            } else if ("ROAD_CLOSED".equals(apiException.errorCode)) {
                                service.controller.retryClosure();
                                return;
                            }
                        }
                        cursor = cursor.getCause();
                    }
                    // In every other case, retryable failures also trigger an immediate retry, and
                    // then a recheck is always logged and scheduled.
                    if (OfflineRouteCache.isRetryable(checkFailure)) {
                        service.retryRouteCheck();
                    }
                    service.telemetry.log("online-check", "核对未完成，保留当前路线");
                    service.scheduleRecheck();
                    return;
                }
                return;
            }
        }
    }
}
