/*
 * Runs a delayed step of a LocationTracker session, identified by the session token captured at
 * scheduling. Mode 0 switches the tracker to passive mode and replays its best fix. Any other mode
 * is the timeout path: it reports an error fix and may restart the source after a growing wait.
 * Each step is skipped unless the tracker is started, not destroyed and still on the same session.
 */
package app.location;

import android.os.SystemClock;

public final class LocationTask implements Runnable {
    public final int	mode;
    public final LocationTracker owner;
    public final LocationRequest callback;
    public final long	token;

    public LocationTask(LocationTracker owner, long token, LocationRequest callback, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                LocationTracker passive = owner;
                if (!passive.destroyed && passive.started && token == passive.sessionId) {
                    passive.passiveMode = true;
                    if (passive.bestLocation != null) {
                        passive.deliver(token, passive.bestLocation, callback);
                    }
                }
                break;
            }
            default:
                LocationTracker tracker = owner;
                long currentToken = token;
                LocationRequest request = callback;
                if (!tracker.destroyed && tracker.started && currentToken == tracker.sessionId) {
                    // The accuracy flag is read and cleared before reporting. Code 7 is therefore
                    // reported once, and later timeouts fall back to code 3.
                    boolean accuracyRejected = tracker.accuracyRejected;
                    tracker.accuracyRejected = false;
                    tracker.handleSample(currentToken, LocationFix.error(accuracyRejected ? 7 : 3,
                            accuracyRejected ? "No location met the requested accuracy" : "Location timed out"), request);
                    // The session is rechecked because handleSample can stop or replace it.
                    // keepAlive requests never restart the source here.
                    if (!tracker.destroyed && tracker.started && currentToken == tracker.sessionId && !request.keepAlive) {
                        RouteFixFilter routeFilter = tracker.fixTracker;
                        long currentTime = SystemClock.elapsedRealtime();
                        // Restart the source with a backoff that doubles per retry, capped at 120 s
                        long delayUntilMillis = Math.min(120_000L, Math.max(request.timeoutMs,
                                routeFilter.active ? 30_000L : 45_000L) * (1L << Math.min(routeFilter.consecutiveCount, 2)));
                        long lastActivityMillis = Math.max(routeFilter.lastSampleMillis, routeFilter.stableSinceMillis);
                        if (currentTime - lastActivityMillis >= delayUntilMillis) {
                            routeFilter.lastSampleMillis = currentTime;
                            routeFilter.consecutiveCount += 1;
                            tracker.source.stop();
                            // sessionId and generation are bumped together, and the queue is
                            // cleared under the lock. FixCallbacks from the old source then fail
                            // their token check, and unprocessed reports are discarded.
                            currentToken = tracker.sessionId + 1L;
                            tracker.sessionId = currentToken;
                            synchronized (tracker.lock) {
                                tracker.generation = currentToken;
                                tracker.pendingQueue.clear();
                            }
                            tracker.scheduleTimeout(currentToken, request);
                            try {
                                tracker.source.requestUpdates(request, new FixCallback(tracker, currentToken, request, 0));
                            } catch (RuntimeException ex) {
                                tracker.handleSample(currentToken, LocationFix.error(4,
                                        "Location source failed"), request);
                            }
                        }
                    }
                }
                break;
        }
    }
}
