/*
 * Carries one fix from the source callback to the main thread and measures how long it waited
 * between enqueue and run. When run, it may send a timing telemetry event and log a throttled
 * warning on long delays. It then hands the fix to the tracker's handleSample with the token
 * captured at enqueue.
 */
package app.location;

import android.os.SystemClock;
import android.util.Log;

import app.navigation2.NavigationEventListener;
import app.navigation2.TelemetryReporter;

import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import org.json.JSONException;

public final class QueueDelayReport implements Runnable {
    public final LocationFix fix;
    public final LocationTracker owner;
    public final LocationRequest callback;
    public final long enqueuedAtMillis;
    public final long requestToken;
    public final long sourceAgeMs;

    public QueueDelayReport(LocationTracker owner, long enqueuedAtMillis, long sourceAgeMs,
            LocationFix fix, long requestToken, LocationRequest callback) {
        this.owner = owner;
        this.enqueuedAtMillis = enqueuedAtMillis;
        this.sourceAgeMs = sourceAgeMs;
        this.fix = fix;
        this.requestToken = requestToken;
        this.callback = callback;
    }

    @Override
    public final void run() {
        LocationTracker manager = owner;
        long nowNanos = SystemClock.elapsedRealtime();
        // Both times come from elapsedRealtime, so delayMs is milliseconds spent waiting and is
        // unaffected by wall-clock changes.
        long delayMs = nowNanos - enqueuedAtMillis;
        int state = LocationConstants.DEFAULT_STATE;
        NavigationEventListener listener = manager.resultListener;
        long ageMs = sourceAgeMs;
        LocationFix report = fix;
        if (listener != null) {
            NavigationForegroundService svc = listener.service;
            if (svc.telemetryEnabled) {
                TelemetryReporter reporter = svc.telemetry;
                try {
                    reporter.report(TelemetryReporter.event("delivery_timing")
                            .put("fixTime", report == null ? 0L : report.timeMillis)
                            .put("sourceAgeMs", ageMs)
                            .put("mainQueueMs", delayMs));
                } catch (JSONException ex) {
                    // Telemetry failures are ignored
                }
            }
        }
        // Warn about main queue delays, at most once every 5 s
        if (delayMs >= 500L && enqueuedAtMillis - manager.timestamp >= 5_000L) {
            // Example: a report enqueued at 12,000 with the last warning at 6,000 and a 600 ms
            // delay warns and moves the mark to 12,000. A slow report enqueued at 15,000 is then
            // skipped.
            manager.timestamp = enqueuedAtMillis;
            Log.w("KestrelLocation", "Main queue delay=" + delayMs + "ms, source age=" + ageMs + "ms");
        }
        // Delivery follows telemetry and logging whatever their outcome, and a null fix is passed
        // on as it is.
        manager.handleSample(requestToken, report, callback);
    }
}
