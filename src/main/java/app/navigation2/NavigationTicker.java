/*
 * A Runnable that reposts itself on the service handler while the service is running, with two
 * modes. Mode 0 is a 5 s heartbeat. It measures main-thread lateness and CPU use since the
 * previous tick, and flushes the location counters kept by recordLocationSample into a runtime
 * telemetry event. It may also submit a background online check of an offline route, then
 * publishes state. Any other mode renews a timed wake lock every minute.
 */
package app.navigation2;

import android.os.Debug;
import android.os.Process;
import android.os.SystemClock;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.MarkerIcon;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class NavigationTicker implements Runnable {
    public final int mode;
    public final NavigationForegroundService service;
    public NavigationTicker(NavigationForegroundService service, int mode){
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (mode){
            case 0: {
                NavigationForegroundService service = this.service;
                if (service.running) {
                    long wallNow = SystemClock.uptimeMillis();
                    long threadCpuMillis = Debug.threadCpuTimeNanos() / 1_000_000L;
                    long processCpuMillis = Process.getElapsedCpuTime();
                    TelemetryReporter telemetry = service.telemetry;
                    // mainDelay is the lateness beyond the 5000 ms period: a tick arriving 5300 ms
                    // after the last gives 300, and early ticks floor to 0. The CPU deltas are
                    // also floored at 0.
                    long mainDelay = Math.max(0L, wallNow - service.lastTickUptime - 5_000L);
                    long mainCpu = Math.max(0L, threadCpuMillis - service.lastThreadCpuMillis);
                    long processCpu = Math.max(0L, processCpuMillis - service.lastProcessCpuMillis);
                    long interval = wallNow - service.lastTickUptime;
                    long fixAge;
                    // -1 means no sample yet. Otherwise it is the wall-clock age of the last
                    // sample.
                    if (service.lastSample == null) {
                        fixAge = -1L;
                    } else {
                        fixAge = Math.max(0L, System.currentTimeMillis() - service.lastSample.getRecordedAtMillis());
                    }

                    // Runtime telemetry is best effort; on failure the counters are kept.
                    try {
                        JSONObject runtime = TelemetryReporter.event("runtime").put("mainDelayMs", mainDelay)
                                .put("mainCpuMs", mainCpu).put("processCpuMs", processCpu)
                                .put("intervalMs", interval).put("fixAgeMs", fixAge)
                                .put("received", telemetry.received).put("accepted", telemetry.accepted);
                        HashMap rejections = telemetry.rejections;
                        // The rejection tally is written as a JSON object mapping each reason to
                        // its count.
                        telemetry.record(runtime.put("rejections", new JSONObject(rejections)));
                        telemetry.accepted = 0;
                        telemetry.received = 0;
                        rejections.clear();
                    } catch (JSONException e) {
                    }

                    NavigationForegroundService updated = this.service;
                    // The baselines move forward even if telemetry failed, so each delta covers a
                    // single tick.
                    updated.lastTickUptime = wallNow;
                    updated.lastThreadCpuMillis = threadCpuMillis;
                    updated.lastProcessCpuMillis = processCpuMillis;
                    long monotonicNow = SystemClock.elapsedRealtime();
                    NavigationForegroundService current = this.service;
                    // The check needs all of the following: an offline route in CHECKING state for
                    // at least 8000 ms, no check already running, at least 30000 ms since the last
                    // check, a marker present and the controller on track. For example, CHECKING
                    // since 10000 and now 17000 gives no check, while 18000 passes that test.
                    if (current.running && !current.onlineCheckBlocked && current.marker != null
                            && current.routeHealth.offline && !current.routeHealth.checking
                            && current.routeHealth.state == CueTimer.CHECKING
                            && current.routeHealth.stateSince >= 0L
                            && monotonicNow - current.routeHealth.stateSince >= 8_000L
                            && monotonicNow - current.routeHealth.lastCheckAt >= 30_000L
                            && current.controller.isOnTrack()) {
                        long expectedRouteChangeId = current.routeChangeId;
                        RouteHealth health = current.routeHealth;
                        // checking is set before submitting, so later ticks skip the check until
                        // something clears it.
                        health.checking = true;
                        health.lastCheckAt = monotonicNow;
                        // These values are captured now and passed to RouteTask, so the task holds
                        // the route, epochs, marker and trace id as they were when the check
                        // began.
                        long expectedHealthEpoch = health.epoch;
                        ZallenoRoute expectedRoute = current.route;
                        ZallenoLatLng expectedCorridorAnchor = current.corridorAnchor;
                        ZallenoLocationSample snapshot = current.lastSample;
                        MarkerIcon expectedMarker = current.marker;
                        Long expectedRequestEpoch = current.requestEpoch;
                        String expectedTraceId = current.traceId;
                        Float expectedBearing;
                        // Bearing is passed only when the sample has both bearing and speed, with
                        // speed at least 1.2 m/s; otherwise it is null.
                        if (snapshot.hasBearing() && snapshot.hasSpeed() && snapshot.getSpeedMetersPerSecond() >= 1.2F) {
                            expectedBearing = snapshot.getBearingDegrees();
                        } else {
                            expectedBearing = null;
                        }

                        current.telemetry.log("online-check",
                                "\u540e\u53f0\u6838\u5bf9\u5f53\u524d\u8def\u7ebf\uff0c\u4fdd\u7559\u539f\u5bfc\u822a");
                        current.onlineCheckFuture = current.executor.submit(new RouteTask(current, expectedMarker, snapshot, expectedCorridorAnchor, expectedBearing, expectedTraceId, expectedRequestEpoch, expectedRoute, expectedRouteChangeId, expectedHealthEpoch));
                    }

                    this.service.publishState();
                    // The tick is reposted only while running, so the chain stops once running
                    // turns false.
                    this.service.handler.postDelayed(this, 5_000L);
                }
                break;
            }
            default: {
                NavigationForegroundService service = this.service;
                if (service.running) {
                    // A 120000 ms timed lock is renewed every 60000 ms. Once running is false it
                    // is no longer renewed and lapses within two minutes.
                    service.wakeLock.acquire(120_000L);
                    service.handler.postDelayed(this, 60_000L);
                }
                break;
            }
        }

    }
}
