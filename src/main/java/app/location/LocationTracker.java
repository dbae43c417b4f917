/*
 * Runs location sessions on the main thread. `start()` resets the filter state, may start the
 * rotation heading sensor, snapshots the request and asks the source for updates; `stop()` ends
 * the session by bumping `sessionId`. Each sample returns through `handleSample` tagged with the
 * session it was requested under, and samples from older sessions are dropped. `handleSample` runs
 * a plausibility filter over `GeoTrack` state, then rejects the fix, keeps it as a single update's
 * best, or passes it to `deliver`. `deliver` decides whether the session continues, calls the user
 * callback and may start one address lookup.
 */
package app.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import app.delivery.ui.RequestTask;
import app.delivery.ui.RequestCallback;
import app.maps.support.ApiException;
import app.maps.support.LatLngPoint;
import app.maps.support.SdkUtils;
import app.navigation2.NavigationEventListener;
import app.util.task.TaskDispatcher;

import app.tracking.DispatchAdapter;

import app.search.SearchQuery;
import app.search.SearchSession;

import app.sensor.HeadingSensor;

import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Location session state. Every public operation must run on the main thread; results for a
 * session are only delivered while that session is still current.
 */
public final class LocationTracker {
    public final LocationSource source;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Object lock = new Object();
    public final ArrayDeque pendingQueue = new ArrayDeque();
    /**
     * `destroy()` removes this from the main handler's queue.
     */
    public final TaskDispatcher cleanupTask = new TaskDispatcher(3, this);
    public final GeoTrack fixState = new GeoTrack();
    public final RouteFixFilter fixTracker = new RouteFixFilter();
    public final boolean consentGranted = true;


    /**
     * Incremented by every `stop()`. Callbacks and posted tasks capture the value at `start()` and
     * are ignored once it moves on.
     */
    public long sessionId;
    /**
     * Copy of `sessionId` written under `lock` in `stop()`, together with clearing `pendingQueue`.
     */
    public long generation;
    public boolean started;
    public boolean destroyed;
    public FixListener callback;
    public LocationRequest request = new LocationRequest();
    public LocationFix lastLocation;
    public LocationFix bestLocation;

    /**
     * Set when a sample exceeds the requested accuracy; cleared on `start()` and on each accepted
     * fix.
     */
    public boolean accuracyRejected;
    public LocationTask timeoutTask;
    public LocationTask staleTask;
    public boolean passiveMode;
    public boolean dispatching;
    public long timestamp;

    /**
     * Passed along with every observer dispatch.
     */
    public LocationUsage usage = LocationUsage.LOCATION;
    public HeadingSensor headingSensor;
    public LastFixCache addressResolver;
    public NavigationEventListener resultListener;

    public LocationTracker(LocationSource source) {
        fixState.acceptReason = "initial";
        this.source = source;
    }

    public LocationTracker(Context context) {
        this(new PlatformSource(context));
        Context applicationContext = context.getApplicationContext();
        // Heading and azimuth start as NaN, meaning no estimate yet.
        HeadingSensor sensor = new HeadingSensor(0);
        HeadingTracker state = new HeadingTracker();
        state.lastHeading = Double.NaN;
        state.azimuth = Double.NaN;
        sensor.state = state;
        sensor.sensorManager = (SensorManager) applicationContext.getSystemService(Context.SENSOR_SERVICE);
        headingSensor = sensor;
        addressResolver = new LastFixCache(new DispatchAdapter(4, applicationContext));
    }

    public final void start() {
        checkMainThread();

        if (!consentGranted) {
            FixListener listener = callback;
            if (listener != null) listener.onFix(LocationFix.error(6, "Location consent has not been granted"));
            return;
        }
        // Checked before `stop()`, so this failure leaves a running session untouched.
        if (request.needAddress && addressResolver == null) {
            throw new IllegalStateException("needAddress requires Context or an injected SdkClient");
        }
        // `stop()` ends any earlier session first, so its pending callbacks see a new `sessionId`
        // before this one begins.
        stop();
        started = true;
        accuracyRejected = false;

        // Clearing the track makes the first fix of the session pass as "initial", with nothing to
        // compare against.
        GeoTrack track = fixState;
        LocationFix cached = null;
        track.gpsCandidate = null;
        track.lastGps = null;
        track.jumpCandidate = null;
        track.lastAccepted = null;
        track.gpsCount = 0;
        track.jumpCount = 0;
        track.acceptReason = "initial";

        HeadingSensor sensor = headingSensor;
        if (sensor != null && request.headingEnabled) {
            // Stops any earlier heading thread before creating a new one.
            sensor.stop();
            SensorManager manager = (SensorManager) sensor.sensorManager;
            if (manager != null) {
                // 15: game rotation vector sensor
                Sensor defaultSensor = manager.getDefaultSensor(15);
                if (defaultSensor != null) {
                    // 10: background thread priority
                    Thread thread = new HandlerThread("VelaLocation-heading", 10);
                    sensor.thread = thread;
                    thread.start();
                    RotationSensorListener listener = new RotationSensorListener(sensor);
                    synchronized ((HeadingTracker) sensor.state) {
                        sensor.listener = listener;
                    }
                    // Both a false return and a `RuntimeException` from registration call
                    // `sensor.stop()`. The 50000 µs period asks for about 20 readings a second,
                    // delivered on the heading thread's looper.
                    try {
                        if (!((SensorManager) sensor.sensorManager)
                                .registerListener(listener, defaultSensor, 50000,
                                new Handler(((HandlerThread) sensor.thread).getLooper()))) {
                            sensor.stop();
                        }
                    } catch (RuntimeException e) {
                        sensor.stop();
                    }
                }
            }
        }
        // Read after `stop()` incremented `sessionId`, so every callback and task created below
        // carries this session's id.
        long session = sessionId;
        // Each callback gets this validated snapshot rather than the mutable `request` field.
        LocationRequest current = request.copy();
        RouteFixFilter tracker = fixTracker;
        // Both timestamps start at now, and the tracker stays inactive until a sample passes the
        // age and accuracy checks.
        tracker.stableSinceMillis = tracker.lastSampleMillis = SystemClock.elapsedRealtime();
        tracker.active = false;
        tracker.consecutiveCount = 0;
        scheduleTimeout(session, current);
        bestLocation = null;
        passiveMode = false;
        if (current.singleUpdate) {
            staleTask = new LocationTask(this, session, current, 0);
            // For single updates a second task fires after the shorter of `bestWindowMs` and
            // `timeoutMs`; the defaults of 3000 and 15000 ms give 3000 ms.
            handler.postDelayed(staleTask, Math.min(current.bestWindowMs, current.timeoutMs));
        }
        try {
            source.requestUpdates(current, new FixCallback(this, session, current, 0));
        } catch (RuntimeException ignored) {
            // A throwing source is reported as an error sample with code 4 through the normal
            // path, so the callback still hears about it.
            handleSample(session, LocationFix.error(4, "Location source failed"), current);
        }
        // The cached-fix shortcut applies only to non-platform sources with `useLastLocation` and
        // no `singleUpdate`. The last fix must be within `accuracyMeters` and no older than
        // `maxCacheAgeMs` by wall clock.
        if (!(source instanceof PlatformSource) && current.useLastLocation && !current.singleUpdate) {
            checkMainThread();
            if (consentGranted) {
                final LocationFix last = lastLocation;
                if (last != null && !(last.accuracy > request.accuracyMeters)) {
                    long now = System.currentTimeMillis();
                    LocationFix recent = lastLocation;
                    if (now - recent.timeMillis <= request.maxCacheAgeMs) {
                        cached = recent;
                    }
                }
            }
            // Posted rather than delivered inline, so the cached fix arrives after `start()`
            // returns and still carries this session's id.
            if (cached != null) handler.post(new SessionTask(this, session, lastLocation, current, 0));
        }
    }

    public final void stop() {
        checkMainThread();

        // Incrementing invalidates every callback and posted task of the previous session, since
        // each compares its captured id.
        sessionId++;
        started = false;

        synchronized (lock) {
            generation = sessionId;
            pendingQueue.clear();
        }

        LastFixCache resolver = addressResolver;
        if (resolver != null) {
            // The new generation differs from the one captured by any outstanding RequestCallback.
            // Clearing inFlight lets the next session request again.
            resolver.generation += 1L;
            resolver.inFlight = false;
            SearchSession client = resolver.session;
            if (client != null) client.cancel();
        }
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
        if (staleTask != null) {
            handler.removeCallbacks(staleTask);
            staleTask = null;
        }
        bestLocation = null;

        source.stop();
        if (headingSensor != null) headingSensor.stop();
    }

    public final void destroy() {
        // Repeat calls return before `checkMainThread()`, which would throw on a destroyed
        // tracker.
        if (destroyed) return;
        checkMainThread();


        // `stop()` must run before `destroyed` is set, because its `checkMainThread()` call throws
        // once the flag is true.
        stop();
        // Mark the queue closed and drop anything still pending.
        synchronized (lock) {
            cancelled = true;
            pendingQueue.clear();
        }
        handler.removeCallbacks(cleanupTask);

        LastFixCache resolver = addressResolver;
        if (resolver != null) {
            resolver.generation += 1L;
            resolver.inFlight = false;
            SearchSession client = resolver.session;
            if (client != null) client.cancel();
            // Unlike `stop()`, this also forgets the cached fix and closes and drops the search
            // session.
            resolver.lastFix = null;
            SearchSession searchSession = resolver.session;
            if (searchSession != null) searchSession.close();
            resolver.session = null;
        }


        destroyed = true;
        callback = null;

        resultListener = null;
    }

    public final void updateOptions(LocationRequest options) {
        checkMainThread();
        // Options change only between sessions; a running session keeps the copy taken in
        // `start()`.
        if (started) throw new IllegalStateException("Stop location before changing options");
        LocationRequest copy = options.copy();
        // A priority change discards `lastLocation`, so a fix taken under the old priority is not
        // offered as the cached fix.
        if (copy.priority != request.priority) {
            lastLocation = null;
        }
        request = copy;
    }

    public final void handleSample(long session, LocationFix sampleOrNull, LocationRequest current) {
        // Samples from a superseded session, or arriving after `stop()` or `destroy()`, are
        // dropped without notice.
        if (destroyed || !started || session != sessionId) return;
        LocationFix sample = sampleOrNull == null ? LocationFix.error(4, "Empty location sample") : sampleOrNull;
        boolean good = false;
        if (sample.errorCode == 0) {
            // This uses the raw `accuracyMeters`. With the default infinity nothing is rejected
            // here, but the filter below then caps accuracy at 2000 m.
            if (sample.accuracy > current.accuracyMeters) {
                accuracyRejected = true;
                if (resultListener != null) {
                    resultListener.recordLocationSample(sample, false, "requested_accuracy");
                }
                return;
            }
            // Plausibility filter: freshness, accuracy, provider preference, ordering and jumps.
            GeoTrack track = fixState;
            long now = System.currentTimeMillis();
            long maxAgeMs = current.maxAgeMs;
            float maxAccuracy = current.accuracyMeters;
            // Every branch sets `track.acceptReason`, and `break filter` skips the acceptance
            // bookkeeping at the end of the block.
            filter:
            {
                if (sample.errorCode != 0) {
                    track.acceptReason = "error";
                } else {
                    long fixTime = sample.timeMillis;
                    long age = now - fixTime;
                    // Ages from -2000 ms (slightly in the future) up to `maxAgeMs` pass. With
                    // `maxAgeMs` at 10000, a fix 12 s old becomes "stale".
                    if (age <= maxAgeMs && age >= -2000L) {
                        float accuracy = sample.accuracy;
                        float accuracyLimit = Float.isInfinite(maxAccuracy) || Float.isNaN(maxAccuracy) ? 2000.0F : maxAccuracy;
                        // Zero or negative accuracy is rejected as well as accuracy above the
                        // limit.
                        if (!(accuracy <= 0.0F) && !(accuracy > accuracyLimit)) {
                            boolean preciseGps = "gps".equals(sample.provider) && accuracy <= 30.0F;
                            LocationFix gps;
                            long gpsAge;
                            // A non-gps fix is dropped as "gps_preferred" while a gps fix from the
                            // last 3 s exists and the new fix is not clearly better. Not clearly
                            // better means at least 75% of the gps accuracy: against a 20 m gps
                            // fix, 15 m is dropped and 14 m goes on.
                            if (!"gps".equals(sample.provider) && (gps = track.lastGps) != null
                                    && (gpsAge = now - gps.timeMillis) >= -2000L && gpsAge <= 3000L
                                    && accuracy >= gps.accuracy * 0.75) {
                                track.acceptReason = "gps_preferred";
                                good = false;
                            } else {
                                LocationFix previous = track.lastAccepted;
                                String reason;
                                if (previous != null) {
                                    long previousTime = previous.timeMillis;
                                    long delta = fixTime - previousTime;
                                    // A fix not newer than the last accepted one is always
                                    // rejected as "out_of_order". The nested block only updates
                                    // gps tracking state.
                                    if (delta <= 0L) {
                                        // A precise gps fix up to 1500 ms behind a non-gps
                                        // accepted fix can still become `lastGps`, which makes the
                                        // gps_preferred rule apply. This happens when it lies near
                                        // the accepted fix or after three consistent gps
                                        // candidates.
                                        if (preciseGps && !"gps".equals(previous.provider) && delta >= -1500L && age <= 3000L) {
                                            LocationFix lastGps = track.lastGps;
                                            if (lastGps == null || fixTime > lastGps.timeMillis) {
                                                boolean near = GeoTrack.distance(track.lastAccepted, sample)
                                                        <= Math.max(35.0F, (track.lastAccepted.accuracy + accuracy) * 2.0F);
                                                LocationFix candidate = track.gpsCandidate;
                                                if (candidate == null || fixTime > candidate.timeMillis) {
                                                    long sinceCandidate = candidate == null ? 0L : fixTime - candidate.timeMillis;
                                                    // The count grows when this candidate follows the
                                                    // previous one within 3 s and lies within 60 m/s of
                                                    // travel plus max(30, 2×accuracy); otherwise it
                                                    // restarts at 1. For example, 1000 ms apart at 10 m
                                                    // accuracy allows 60 + 30 = 90 m.
                                                    track.gpsCount = sinceCandidate > 0L && sinceCandidate < 3000L
                                                            && GeoTrack.distance(candidate, sample)
                                                            < sinceCandidate * 60L / 1000.0 + Math.max(30.0F, accuracy * 2.0F)
                                                            ? track.gpsCount + 1 : 1;
                                                    track.gpsCandidate = sample;
                                                }
                                                if (near || track.gpsCount >= 3) {
                                                    track.lastGps = sample;
                                                    // A distant gps fix adopted after three candidates
                                                    // also seeds `jumpCandidate` with count 3, so the
                                                    // next consistent fix can pass the jump check as
                                                    // "reacquired".
                                                    if (!near) {
                                                        track.jumpCandidate = sample;
                                                        track.jumpCount = 3;
                                                    }
                                                }
                                            }
                                        }
                                        track.acceptReason = "out_of_order";
                                        good = false;
                                        break filter;
                                    }
                                    // Within 3 s of a precise previous fix (30 m or better), a
                                    // much worse fix is "poorer_provider". A previous 10 m allows
                                    // up to max(50, 25) = 50 m; a previous 30 m allows up to 75 m.
                                    if (now - previousTime < 3000L) {
                                        float previousAccuracy = previous.accuracy;
                                        if (previousAccuracy <= 30.0F && accuracy > Math.max(50.0, previousAccuracy * 2.5)) {
                                            track.acceptReason = "poorer_provider";
                                            good = false;
                                            break filter;
                                        }
                                    }
                                    double seconds = delta / 1000.0;
                                    LocationFix reference = track.lastAccepted;
                                    double speed = Math.max(reference.hasSpeed ? reference.speed : 0.0F,
                                            sample.hasSpeed ? sample.speed : 0.0F);
                                    double slack = Math.max(35.0F, (track.lastAccepted.accuracy + accuracy) * 2.0F);
                                    // The speed term is max(15, 1.8×min(speed, 60)) m/s times
                                    // seconds, plus the slack. With no speed, 2 s and accuracies
                                    // of 10 and 10 m: 15×2 + max(35, 40) = 70 m.
                                    double maxJump = Math.max(15.0, Math.min(60.0, speed) * 1.8) * seconds + slack;
                                    // Gaps of 15 s or more skip the jump check entirely.
                                    if (seconds < 15.0 && GeoTrack.distance(track.lastAccepted, sample) > maxJump) {
                                        LocationFix jump = track.jumpCandidate;
                                        if (jump != null) {
                                            long jumpTime = jump.timeMillis;
                                            if (fixTime > jumpTime && fixTime - jumpTime < 3000L) {
                                                double jumpDistance = GeoTrack.distance(jump, sample);
                                                double jumpSlack = Math.max(30.0F, accuracy * 2.0F);
                                                if (jumpDistance < (fixTime - track.jumpCandidate.timeMillis) * 60L / 1000.0 + jumpSlack) {
                                                    track.jumpCount++;
                                                } else {
                                                    track.jumpCount = 1;
                                                }
                                            } else {
                                                track.jumpCount = 1;
                                            }
                                        } else {
                                            track.jumpCount = 1;
                                        }
                                        track.jumpCandidate = sample;
                                        // A far move is accepted only after three mutually
                                        // consistent far fixes, each within 3 s of the last,
                                        // giving "reacquired". Before that, each is rejected as
                                        // "jump" and kept as `jumpCandidate`.
                                        if (track.jumpCount < 3) {
                                            track.acceptReason = "jump";
                                            good = false;
                                            break filter;
                                        }
                                        reason = "reacquired";
                                    } else {
                                        reason = "accepted";
                                    }
                                } else {
                                    reason = "initial";
                                }
                                track.acceptReason = reason;
                                track.lastAccepted = sample;
                                // Acceptance clears jump tracking. A precise gps fix also becomes
                                // `lastGps` and clears the gps candidate.
                                if (preciseGps) {
                                    track.lastGps = sample;
                                    track.gpsCandidate = null;
                                    track.gpsCount = 0;
                                }
                                track.jumpCandidate = null;
                                track.jumpCount = 0;
                                good = true;
                            }
                        } else {
                            track.acceptReason = "accuracy";
                            good = false;
                        }
                    } else {
                        track.acceptReason = "stale";
                        good = false;
                    }
                }
            }
            int interval = LocationConstants.DEFAULT_STATE;
            // Samples past the age and accuracy checks mark the route tracker active, even when
            // they are later rejected as "out_of_order" or "jump".
            if (!"stale".equals(fixState.acceptReason) && !"accuracy".equals(fixState.acceptReason)) {
                RouteFixFilter tracker = fixTracker;
                tracker.lastSampleMillis = SystemClock.elapsedRealtime();
                tracker.active = true;
                tracker.consecutiveCount = 0;
            }
            if (resultListener != null)
                resultListener.recordLocationSample(sample, good, fixState.acceptReason);
            // Rejected fixes stop here once recorded. Accepted ones continue only if the session
            // is still current.
            if (!good || destroyed || !started || session != sessionId) return;

            accuracyRejected = false;


            // Fresh fixes feed the heading estimate; stale ones reset it.
            HeadingSensor sensor = headingSensor;
            if (sensor != null) {
                HeadingTracker state = (HeadingTracker) sensor.state;
                synchronized (state) {
                    if (sensor.listener != null) {
                        // Skew is measured in both directions, so a fix more than 2 s ahead of the
                        // wall clock also resets the estimate.
                        long skew = Math.abs(System.currentTimeMillis() - sample.timeMillis);
                        double noBearing = Double.NaN;
                        if (skew > 2000L) {
                            HeadingTracker reset = (HeadingTracker) sensor.state;
                            reset.azimuth = Double.NaN;
                            reset.lastHeading = Double.NaN;
                            reset.stableCount = 0;
                            reset.headingSinceMillis = 0L;
                            reset.updatedAtMillis = 0L;
                        } else {
                            ((HeadingTracker) sensor.state)
                                    .updateHeading(sample.hasBearing ? sample.bearing : noBearing,
                                    sample.hasSpeed ? sample.speed : 0.0, sample.accuracy,
                                    sample.elapsedRealtimeMs, SystemClock.elapsedRealtime());
                        }
                    }
                }
            }

            lastLocation = sample;

            LocationUsage currentUsage = usage;
            long elapsedRealtime = SystemClock.elapsedRealtime();
            final CopyOnWriteArrayList<LocationObserver> observers = ListenerRegistry.listeners;
            if (sample.errorCode == 0 && !observers.isEmpty()) {
                // The snapshot is taken on this thread. The executor has one thread and an 8-slot
                // queue with `DiscardPolicy`, so dispatches beyond that are dropped instead of
                // blocking.
                final LocationObserver[] snapshot = observers.toArray(new LocationObserver[0]);
                ListenerRegistry.executor.execute(
                        new DispatchRunnable(snapshot, sample, currentUsage, elapsedRealtime)
                );
            }
            // Accepted single-update fixes are delivered here only while `passiveMode` is true;
            // otherwise they are just kept in `bestLocation`.
            if (current.singleUpdate) {
                // Single updates keep the most accurate fix seen so far.
                if (bestLocation == null || sample.accuracy < bestLocation.accuracy) bestLocation = sample;
                if (passiveMode) deliver(session, bestLocation, current);
                return;
            }
        } else {
            int interval = LocationConstants.DEFAULT_STATE;
            if (resultListener != null) resultListener.recordLocationSample(sample, false, "source_error");
        }
        // In a single update, any error other than code 1 hands over the best fix gathered so far
        // instead of the error.
        if (current.singleUpdate && sample.errorCode != 1 && bestLocation != null) sample = bestLocation;
        deliver(session, sample, current);
    }

    public final void deliver(long session, LocationFix sample, LocationRequest current) {
        if (destroyed || !started || session != sessionId) return;
        // Without `keepAlive`, error code 1 stops the session, codes 0, 3 and 7 re-arm the
        // timeout, and other codes leave it as it is. With `keepAlive`, every delivery stops the
        // session before the callback runs.
        if (!current.keepAlive) {
            int code = sample.errorCode;
            if (code != 1) {
                if (code == 0 || code == 3 || code == 7) {
                    scheduleTimeout(session, current);
                }
            } else {
                stop();
            }
        } else {
            stop();
        }

        long deliverySession = sessionId;
        LastFixCache resolver = addressResolver;
        boolean address = current.needAddress && sample.errorCode == 0 && resolver != null;
        LocationFix outbound = address ? resolver.reuseRecentFix(sample) : sample;

        FixListener userCb = callback;
        if (userCb != null) userCb.onFix(outbound);

        // The lookup is skipped if the tracker was destroyed or `sessionId` changed during the
        // user callback.
        if (address && !destroyed && sessionId == deliverySession) {
            RequestCallback enrichCb = new RequestCallback(deliverySession, this);
            // One address lookup at a time, and none within 30 s of the previous request.
            if ("pending".equals(resolver.reuseRecentFix(outbound).state) && !resolver.inFlight
                    && SystemClock.elapsedRealtime() >= resolver.retryAtMs) {
                // The RequestCallback captures this generation. stop() and destroy() increment it.
                long requestGeneration = resolver.generation = 1L + resolver.generation;
                resolver.inFlight = true;
                resolver.retryAtMs = SystemClock.elapsedRealtime() + 30000L;
                try {
                    // The search session is created on the first lookup and reused afterwards;
                    // `destroy()` closes it.
                    if (resolver.session == null) {
                        DispatchAdapter contextRef = resolver.config;
                        resolver.session = new SearchSession(SdkUtils.getDefaultClient((Context) contextRef.target));
                    }
                    SearchSession searchSession = resolver.session;
                    searchSession.pendingLookup = new FixRequest(resolver, requestGeneration, outbound, enrichCb);
                    LatLngPoint point = new LatLngPoint(outbound.latitude, outbound.longitude);
                    if (Float.isInfinite(1000.0F) || Float.isNaN(1000.0F)) {
                        throw new IllegalArgumentException("Radius 0\u20133000 metres");
                    }
                    SearchQuery query = new SearchQuery(point, 1000.0F, "gps");
                    query.detailLevel = "base";
                    query.category = null;
                    query.includeTypes = SearchQuery.normalize("");
                    query.excludeTypes = SearchQuery.normalize("");
                    searchSession.submit(new RequestTask(searchSession, 4, query), new DispatchAdapter(11, searchSession));
                } catch (RuntimeException e) {
                    resolver.inFlight = false;
                    new ApiException(2003, "ADDRESS_NOT_INITIALIZED",
                            "Address service unavailable; configure the SDK client and placeSearch permission", "");
                    enrichCb.onLocation(outbound.copyWithSource(null, "error"));
                }
            }
        }
    }

    public final void scheduleTimeout(long session, LocationRequest current) {
        // Replaces any pending timeout, so re-arming moves the deadline to now + `timeoutMs`
        // instead of adding a second task.
        if (timeoutTask != null) handler.removeCallbacks(timeoutTask);
        timeoutTask = new LocationTask(this, session, current, 1);
        handler.postDelayed(timeoutTask, current.timeoutMs);
    }

    /**
     * Set by `destroy()` under `lock` and never reset.
     */
    public boolean cancelled;

    public final void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Call on main thread");
        }
        if (destroyed) throw new IllegalStateException("Location client destroyed");
    }


}
