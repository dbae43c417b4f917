/*
 * Runs one of several deferred actions on an untyped target, chosen by an integer type fixed at
 * construction. Each branch casts the target to the class it expects, so a type paired with a
 * target of another class fails with ClassCastException only when the dispatcher runs. Many
 * branches post this same object again through a Handler or View, which turns a single dispatcher
 * into a repeating loop: per-frame list auto-scroll, a navigation camera loop, batched location
 * callbacks, a route replay tick, and periodic viewport, UI and upload polls. A loop ends only
 * when its branch returns without reposting.
 */
package app.util.task;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.checks.Checks;

import app.delivery.ui.LocationCardView;
import app.delivery.ui.Strings;

import app.graphics.AnimatedDrawable;

import app.location.LocationTracker;

import app.map.CameraMove;
import app.map.CameraTarget;
import app.map.MapController;

import app.mapdata.ViewportLoader;

import app.map.model.CameraState;
import app.map.model.GeoPoint;

import app.navigation.NavigationController;
import app.navigation.ProgressSnapshot;
import app.navigation.RouteResult;

import app.tasklog.TaskLog;

import app.tasks.ScheduledTask;
import app.tasks.TaskGroup;
import app.tasks.TaskScheduler;

import app.ui.PositionUploadTask;

import app.widget.OverflowPresenter;
import app.widget.PendingAction;
import app.widget.StatefulView;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;
import cn.zalleno.mapsdk.internal.CameraSmoother;
import cn.zalleno.mapsdk.internal.HeadingStabilizer;
import cn.zalleno.mapsdk.internal.MarkerIcon;
import cn.zalleno.mapsdk.internal.MotionFlags;
import cn.zalleno.mapsdk.internal.RouteUtils;
import cn.zalleno.mapsdk.internal.SmoothedCamera;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;
import cn.zalleno.runnerdemo.MainActivity;
import cn.zalleno.runnerdemo.RunnerApp;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Runnable whose {@link #type} selects which deferred action it performs on {@link #target}.
 */
public final class TaskDispatcher implements Runnable {
    /**
     * Selects the branch in run(); values 0 to 14 have their own case, and any other value falls
     * through to default.
     */
    public final int type;
    /**
     * The object each branch casts and acts on; its class must match what the chosen type expects.
     */
    public final Object target;

    /**
     * Stores the pair without checking it, so a mismatch shows up only as a cast failure inside
     * run().
     */
    public TaskDispatcher(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    /**
     * Pulls tasks from the scheduler until nextTask returns null, calling nextTask while holding
     * the scheduler's monitor. Timing and logging happen only when FINE logging is enabled. If a
     * task throws, this dispatcher is resubmitted to the backend executor so the queue keeps
     * draining on another thread, and the error is then rethrown, which ends this thread's loop.
     */
    private final void drainQueue() {
        while (true) {
            TaskScheduler queue = (TaskScheduler) this.target;
            ScheduledTask task;
            synchronized (queue) {
                task = queue.nextTask();
            }
            if (task == null) {
                return;
            }
            TaskGroup request = task.queue;
            // A task without a group fails here before it runs.
            Checks.checkNotNull(request);
            TaskScheduler queue2 = (TaskScheduler) this.target;
            // Checked once per task, so a level change takes effect at the next task.
            boolean logging = TaskScheduler.logger.isLoggable(Level.FINE);
            // Stays -1 unless logging is on, and is read only inside logging branches.
            long startedAt = -1L;
            if (logging) {
                startedAt = System.nanoTime();
                TaskLog.log(task, request, "starting");
            }
            try {
                TaskScheduler.runTask(queue2, task);
            } catch (Throwable error) {
                try {
                    // Hand the loop to another thread before propagating the failure.
                    MarkerIcon markerIcon = queue2.backend;
                    ((ThreadPoolExecutor) markerIcon.executor).execute(this);
                    throw error;
                } finally {
                    // Runs whether the resubmission succeeded or threw, so the failure is logged
                    // in both cases.
                    if (logging) {
                        TaskLog.log(task, request, "failed a run in " + TaskLog.formatDuration(System.nanoTime() - startedAt));
                    }
                }
            }
            if (logging) {
                TaskLog.log(task, request, "finished run in " + TaskLog.formatDuration(System.nanoTime() - startedAt));
            }
        }
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                ListAutoScroller scroller = (ListAutoScroller) this.target;
                // Returning without reposting ends the frame loop; nothing here restarts it.
                if (!scroller.animating) {
                    return;
                }
                // Restarts the ramp from now: a stopTime of -1 means no stop has been requested,
                // and lastDeltaTime equal to startTime makes the first frame's elapsed time near
                // zero.
                if (scroller.needsReset) {
                    scroller.needsReset = false;
                    ScrollRamp flingRunnable = scroller.ramp;
                    flingRunnable.startTime = AnimationUtils.currentAnimationTimeMillis();
                    flingRunnable.stopTime = -1L;
                    flingRunnable.lastDeltaTime = flingRunnable.startTime;
                    flingRunnable.stopValue = 0.5f;
                }
                // Stops once a requested stop has finished ramping down (stopTime set and now past
                // stopTime plus rampDownDuration), or when shouldAnimate refuses. The flag is
                // cleared so later posts return at once.
                if (scroller.ramp.stopTime > 0 && AnimationUtils.currentAnimationTimeMillis() > scroller.ramp.stopTime + scroller.ramp.rampDownDuration
                        || !scroller.shouldAnimate()) {
                    scroller.animating = false;
                    return;
                }
                // Sends one ACTION_CANCEL (action 3) event to the target view before the first
                // scroll, so any touch sequence it was tracking ends before content moves under
                // it.
                if (scroller.needsCancel) {
                    scroller.needsCancel = false;
                    long uptime = SystemClock.uptimeMillis();
                    MotionEvent cancel = MotionEvent.obtain(uptime, uptime, 3, 0.0f, 0.0f, 0);
                    scroller.targetView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                ScrollRamp flingRunnable2 = scroller.ramp;
                // A zero lastDeltaTime means the ramp was never started, since a reset always sets
                // it to the current time.
                if (flingRunnable2.lastDeltaTime == 0) {
                    throw new RuntimeException("Cannot compute scroll delta before calling start()");
                }
                long time = AnimationUtils.currentAnimationTimeMillis();
                float position = flingRunnable2.valueAt(time);
                long sinceStart = time - flingRunnable2.lastDeltaTime;
                flingRunnable2.lastDeltaTime = time;
                // The ramp value p is shaped by 4p(1-p), which peaks at 1 when p is 0.5 and drops
                // to 0 at 0 and 1. For example, 16 ms elapsed, p 0.5 and velocity 2 give 16*1*2 =
                // 32, truncated to an int.
                int scrolled = (int) (sinceStart * (position * 4.0f + -4.0f * position * position) * flingRunnable2.velocity);
                scroller.listView.scrollListBy(scrolled);
                // Reposting on the next animation frame keeps the scroll running for as long as
                // the checks above pass.
                scroller.targetView.postOnAnimation(this);
                return;
            case 1:
                ((LocationCardView) this.target).applyTheme();
                return;
            case 2:
                DeliveryNavigationActivity activity = (DeliveryNavigationActivity) this.target;
                // Returns without reposting, so the frame loop stays stopped until something
                // outside this branch posts updateTask again.
                if (activity.destroyed || !activity.resumed || activity.mapController == null) {
                    return;
                }
                NavigationForegroundService service = activity.navigationService;
                if (service == null || !service.isNavigating()) {
                    return;
                }
                ZallenoLocationSample location = ((DeliveryNavigationActivity) this.target).navigationService.lastLocation;
                // A missing sample gets age Long.MAX_VALUE, so it can never count as fresh.
                long locationAgeMs = location == null ? Long.MAX_VALUE : System.currentTimeMillis() - location.getRecordedAtMillis();
                ProgressSnapshot snapshot;
                // Fresh means the sample is 0 to 5000 ms old (a negative age from clock skew
                // fails) and the service holds a valid progress snapshot.
                boolean hasFreshGps = locationAgeMs >= 0 && locationAgeMs <= 5000
                        && (snapshot = ((DeliveryNavigationActivity) this.target).navigationService.progressSnapshot) != null
                        && snapshot.valid;
                DeliveryNavigationActivity activity2 = (DeliveryNavigationActivity) this.target;
                Handler handler = activity2.mainHandler;
                TaskDispatcher dispatcher = activity2.updateTask;
                // Both the handler and the map container may hold a pending copy of updateTask, so
                // both are cleared first and only one copy is posted below.
                handler.removeCallbacks(dispatcher);
                View decor = activity2.mapContainer;
                if (decor != null) {
                    decor.removeCallbacks(dispatcher);
                }
                // Fresh fixes are animated every frame; otherwise poll at a slower rate.
                if (hasFreshGps && (decor = activity2.mapContainer) != null) {
                    decor.postOnAnimation(dispatcher);
                } else {
                    handler.postDelayed(dispatcher, 250L);
                }
                // Stale data only keeps the slower poll scheduled; the camera and marker are left
                // as they are.
                if (!hasFreshGps) {
                    return;
                }
                // A null interpolation skips this frame, but the next run has already been posted
                // above.
                CameraTarget tick = ((DeliveryNavigationActivity) this.target).locationFilter.interpolateState(SystemClock.uptimeMillis());
                if (tick == null) {
                    return;
                }
                // Position comes from the interpolated tick, while accuracy and time come from the
                // raw sample.
                Location mapLocation = new Location("navigation-display");
                mapLocation.setLatitude(((ZallenoLatLng) tick.owner).getLatitude());
                mapLocation.setLongitude(((ZallenoLatLng) tick.owner).getLongitude());
                mapLocation.setAccuracy(location.getAccuracyMeters());
                mapLocation.setTime(location.getRecordedAtMillis());
                ((DeliveryNavigationActivity) this.target).mapController.updateLocation(mapLocation);
                DeliveryNavigationActivity activity3 = (DeliveryNavigationActivity) this.target;
                activity3.lastLocation = new GeoPoint(((ZallenoLatLng) tick.owner).getLatitude(), ((ZallenoLatLng) tick.owner).getLongitude());
                ((DeliveryNavigationActivity) this.target).headingDegrees = tick.bearing;
                long currentTime = SystemClock.uptimeMillis();
                DeliveryNavigationActivity activity4 = (DeliveryNavigationActivity) this.target;
                MotionFlags motion = activity4.cameraState;
                // Follows only when not paused, not moving and past lastChangeMillis; otherwise the
                // user's zoom is kept for the next follow.
                if (!motion.paused && !motion.moving && currentTime >= motion.lastChangeMillis) {
                    // Entering follow mode: stop tracking, drop any pending zoom and running
                    // transitions, seed zoomLevel from the live camera if zoomPending is set, and
                    // restart the camera smoother from the live bearing, zoom and tilt. The
                    // current target and time go into smoothingState so the 650 ms positional
                    // blend below starts from where the camera is.
                    if (!activity4.followMode) {
                        activity4.mapController.stopTracking();
                        ((DeliveryNavigationActivity) this.target).mapController.pendingZoom = null;
                        ((DeliveryNavigationActivity) this.target).mapController.map.cancelTransitions();
                        CameraState state = ((DeliveryNavigationActivity) this.target).mapController.getCameraPosition();
                        DeliveryNavigationActivity activity5 = (DeliveryNavigationActivity) this.target;
                        if (activity5.zoomPending) {
                            activity5.zoomLevel = state.zoom;
                            activity5.zoomPending = false;
                        }
                        CameraSmoother guidance = activity5.cameraSmoother;
                        guidance.lastValue = Double.NaN;
                        guidance.step(state.bearing, state.zoom, state.tilt, currentTime);
                        ((DeliveryNavigationActivity) this.target).smoothingState.reader = new ZallenoLatLng(state.target.latitude, state.target.longitude);
                        ((DeliveryNavigationActivity) this.target).smoothingState.limit = currentTime;
                        activity5.followMode = true;
                        activity5.mainView.setRecenterVisible(true);
                    }
                    ZallenoRoute route = ((DeliveryNavigationActivity) this.target).navigationService.route;
                    HeadingStabilizer headingStabilizer = ((DeliveryNavigationActivity) this.target).headingStabilizer;
                    // A null route yields an empty list, which skips segment matching and keeps
                    // the tick's bearing.
                    List<ZallenoLatLng> geometry = route == null ? Collections.emptyList() : route.getGeometry();
                    ZallenoLatLng current = (ZallenoLatLng) tick.owner;
                    double fallbackHeading = tick.bearing;
                    // Geometry is compared by reference, so a new list object resets the cache and
                    // clears any candidate heading even if its points are the same.
                    if (geometry != headingStabilizer.geometry) {
                        headingStabilizer.geometry = geometry;
                        headingStabilizer.computedAt = Long.MIN_VALUE;
                        headingStabilizer.candidateHeading = Double.NaN;
                    }
                    // The heading is recomputed on first use, when the clock runs backwards, or
                    // when 400 ms or more have passed since the last result; otherwise the cached
                    // targetHeading is reused.
                    if (headingStabilizer.computedAt == Long.MIN_VALUE || currentTime < headingStabilizer.computedAt || currentTime - headingStabilizer.computedAt >= 400) {
                        double desiredHeading = fallbackHeading;
                        if (geometry != null && geometry.size() >= 2 && current != null) {
                            // Find the route segment that best matches position and heading.
                            double bestScore = Double.POSITIVE_INFINITY;
                            double bestDistance = Double.POSITIVE_INFINITY;
                            int bestIndex = -1;
                            ZallenoLatLng bestProjection = null;
                            // Each segment is flattened by scaling longitude with the cosine of
                            // the start latitude, the position's projection parameter is clamped
                            // to [0,1], and the score is the haversine distance plus the heading
                            // difference divided by 90. For example, 10 away with a 45 degree
                            // difference scores 10.5.
                            for (int i = 0; i < geometry.size() - 1; i++) {
                                ZallenoLatLng segmentStart = geometry.get(i);
                                ZallenoLatLng segmentEnd = geometry.get(i + 1);
                                double latitudeScale = Math.cos(Math.toRadians(segmentStart.getLatitude()));
                                double deltaX = (segmentEnd.getLongitude() - segmentStart.getLongitude()) * latitudeScale;
                                double deltaY = segmentEnd.getLatitude() - segmentStart.getLatitude();
                                double lengthSquared = deltaY * deltaY + deltaX * deltaX;
                                // Segments with almost zero length would make the projection
                                // divide by about zero, so they are skipped.
                                if (lengthSquared < 1.0E-18d) {
                                    continue;
                                } else {
                                    double currentX = (current.getLongitude() - segmentStart.getLongitude()) * latitudeScale;
                                    double currentY = current.getLatitude() - segmentStart.getLatitude();
                                    double progress = Math.max(0.0d, Math.min(1.0d, (currentY * deltaY + currentX * deltaX) / lengthSquared));
                                    ZallenoLatLng projection = new ZallenoLatLng(Strings.computeBearingOffset(segmentStart, segmentEnd.getLatitude(), progress, segmentStart.getLatitude()), (segmentEnd.getLongitude() - segmentStart.getLongitude()) * progress + segmentStart.getLongitude());
                                    double distance = RouteUtils.haversineDistance(current, projection);
                                    // bestDistance tracks the nearest segment overall, which may
                                    // not be the best-scoring one, so the 25 limit below tests how
                                    // close the route is at all.
                                    bestDistance = Math.min(bestDistance, distance);
                                    double headingPenalty = 0.0d;
                                    if (!Double.isInfinite(fallbackHeading) && !Double.isNaN(fallbackHeading)) {
                                        headingPenalty = RouteUtils.angleDifference(fallbackHeading, RouteUtils.bearing(segmentStart, segmentEnd)) / 90.0d;
                                    }
                                    double score = distance + headingPenalty;
                                    if (score < bestScore) {
                                        bestScore = score;
                                        bestIndex = i;
                                        bestProjection = projection;
                                    }
                                }
                            }
                            // Uses the route only when some segment matched and the nearest one is
                            // within 25 in haversineDistance units; otherwise the tick's bearing
                            // stays the desired heading.
                            if (bestIndex >= 0 && !(bestDistance > 25.0d)) {
                                // Look ahead along the route while it keeps roughly the same direction.
                                double routeHeading = RouteUtils.bearing(geometry.get(bestIndex), geometry.get(bestIndex + 1));
                                // Budget for the look-ahead walk, in the same distance units.
                                double remainingLookAhead = 60.0d;
                                ZallenoLatLng previous = bestProjection;
                                ZallenoLatLng lookAhead = bestProjection;
                                // Walks forward from the matched segment, measuring from the
                                // projection at first and from each segment end after that. Pieces
                                // shorter than 0.2 are stepped over, and the walk stops at a bend
                                // over 35 degrees from routeHeading. The last piece is cut to what
                                // remains of the budget. With 60 left and pieces of 40 then 50,
                                // the first is taken whole (20 left) and the next is taken 40% of
                                // the way.
                                for (int i = bestIndex; i < geometry.size() - 1 && remainingLookAhead > 0.0d; i++) {
                                    ZallenoLatLng segmentStart = geometry.get(i);
                                    ZallenoLatLng segmentEnd = geometry.get(i + 1);
                                    double segmentDistance = RouteUtils.haversineDistance(previous, segmentEnd);
                                    if (segmentDistance < 0.2d) {
                                        previous = segmentEnd;
                                    } else {
                                        if (RouteUtils.angleDifference(routeHeading, RouteUtils.bearing(segmentStart, segmentEnd)) > 35.0d) {
                                            break;
                                        }
                                        double ratio = Math.min(1.0d, remainingLookAhead / segmentDistance);
                                        lookAhead = new ZallenoLatLng(Strings.computeBearingOffset(previous, segmentEnd.getLatitude(), ratio, previous.getLatitude()), previous.getLongitude() + (segmentEnd.getLongitude() - previous.getLongitude()) * ratio);
                                        remainingLookAhead -= segmentDistance;
                                        previous = segmentEnd;
                                    }
                                }
                                // A look-ahead point closer than 3 gives an unstable bearing, so
                                // the matched segment's own bearing is used instead.
                                desiredHeading = RouteUtils.haversineDistance(bestProjection, lookAhead) >= 3.0d ? RouteUtils.bearing(bestProjection, lookAhead) : routeHeading;
                            }
                        }
                        headingStabilizer.targetHeading = desiredHeading;
                        headingStabilizer.computedAt = currentTime;
                    }
                    double targetHeading = headingStabilizer.targetHeading;
                    double stableHeading;
                    if (!Double.isInfinite(targetHeading) && !Double.isNaN(targetHeading)) {
                        if (!Double.isInfinite(headingStabilizer.currentHeading) && !Double.isNaN(headingStabilizer.currentHeading)) {
                            double headingDelta = RouteUtils.angleDifference(headingStabilizer.currentHeading, headingStabilizer.targetHeading);
                            // Changes of 18 degrees or less are ignored: the current heading is
                            // kept and any pending candidate is dropped.
                            if (headingDelta <= 18.0d) {
                                headingStabilizer.candidateHeading = Double.NaN;
                                stableHeading = headingStabilizer.currentHeading;
                            } else {
                                // A new heading is only adopted once it has persisted long enough.
                                if (!Double.isInfinite(headingStabilizer.candidateHeading) && !Double.isNaN(headingStabilizer.candidateHeading)) {
                                    double base = headingStabilizer.currentHeading;
                                    // Signed angle of the candidate from the current heading,
                                    // wrapped through +540, mod 360, minus 180. With base 350 and
                                    // candidate 10, (10-350+540)%360-180 = 20.
                                    double candidateOffset = (headingStabilizer.candidateHeading - base + 540.0d) % 360.0d - 180.0d;
                                    // A target on the opposite side of the current heading from
                                    // the candidate restarts the timer. A target on the same side
                                    // keeps the earlier start time.
                                    if (((headingStabilizer.targetHeading - base + 540.0d) % 360.0d - 180.0d) * candidateOffset < 0.0d) {
                                        headingStabilizer.candidateHeading = headingStabilizer.targetHeading;
                                        headingStabilizer.candidateSince = currentTime;
                                    }
                                } else {
                                    headingStabilizer.candidateHeading = headingStabilizer.targetHeading;
                                    headingStabilizer.candidateSince = currentTime;
                                }
                                // Large turns (45 degrees or more) need 300 ms of persistence,
                                // smaller ones 700 ms. A 30 degree candidate first seen at 1000 ms
                                // is adopted at 1700 ms or later.
                                long holdMs = headingDelta >= 45.0d ? 300L : 700L;
                                if (currentTime - headingStabilizer.candidateSince >= holdMs) {
                                    // The latest target is adopted, not the stored candidate
                                    // value.
                                    headingStabilizer.currentHeading = headingStabilizer.targetHeading;
                                    headingStabilizer.candidateHeading = Double.NaN;
                                }
                                stableHeading = headingStabilizer.currentHeading;
                            }
                        } else {
                            // With no valid current heading yet, the target is taken at once with
                            // no hold.
                            stableHeading = headingStabilizer.targetHeading;
                            headingStabilizer.currentHeading = stableHeading;
                        }
                    } else {
                        // With no usable target, the last stable heading is kept, or 0 if there
                        // never was one.
                        stableHeading = !Double.isInfinite(headingStabilizer.currentHeading) && !Double.isNaN(headingStabilizer.currentHeading)
                                ? headingStabilizer.currentHeading : 0.0d;
                    }
                    DeliveryNavigationActivity activity6 = (DeliveryNavigationActivity) this.target;
                    // keepZoom passes 0 instead of the stabilized heading; tilt is always passed
                    // as 0.
                    SmoothedCamera camera = activity6.cameraSmoother.step(activity6.keepZoom ? 0.0d : stableHeading, activity6.zoomLevel, 0.0d, currentTime);
                    ZallenoLatLng markerPosition = (ZallenoLatLng) tick.owner;
                    if (activity6.smoothingState.reader != null) {
                        // Blends over 650 ms from the time follow mode began, then clears the
                        // start point so later frames use the tick directly.
                        double blendProgress = Math.max(0.0d, Math.min(1.0d, (currentTime - activity6.smoothingState.limit) / 650.0d));
                        if (blendProgress >= 1.0d) {
                            activity6.smoothingState.reader = null;
                        } else {
                            // Smoothstep easing from the previous camera target to the new position.
                            double eased = (3.0d - blendProgress * 2.0d) * (blendProgress * blendProgress);
                            ZallenoLatLng blendFrom = (ZallenoLatLng) activity6.smoothingState.reader;
                            // The longitude difference is wrapped so the blend takes the short way
                            // across the antimeridian. From 179 towards -179 at eased 0.5, the
                            // difference is (-179-179+540)%360-180 = 2, and
                            // (2*0.5+179+540)%360-180 gives -180.
                            double blendedLongitude = (((markerPosition.getLongitude() - blendFrom.getLongitude() + 540.0d) % 360.0d
                                    - 180.0d) * eased + blendFrom.getLongitude() + 540.0d) % 360.0d - 180.0d;
                            markerPosition = new ZallenoLatLng(Strings.computeBearingOffset(blendFrom, markerPosition.getLatitude(), eased, blendFrom.getLatitude()), blendedLongitude);
                        }
                    }
                    DeliveryNavigationActivity activity7 = (DeliveryNavigationActivity) this.target;
                    CameraState next = new CameraState(new GeoPoint(markerPosition.getLatitude(), markerPosition.getLongitude()), (float) camera.zoom, (float) camera.tilt, (float) camera.bearing);
                    CameraState lastCamera = activity7.pendingCamera;
                    // The camera is moved only when some field differs from the last state sent,
                    // so unchanged frames issue no move.
                    if (lastCamera == null || !(lastCamera.target.latitude == next.target.latitude && lastCamera.target.longitude == next.target.longitude
                            && lastCamera.zoom == next.zoom && lastCamera.tilt == next.tilt && lastCamera.bearing == next.bearing)) {
                        activity7.mapController.moveCamera(new CameraMove(next, null));
                        activity7.pendingCamera = next;
                    }
                } else if (!motion.paused) {
                    activity4.zoomLevel = activity4.mapController.getCameraPosition().zoom;
                }
                // The car marker is refreshed on every fresh-data frame, whether or not the camera
                // is following.
                DeliveryNavigationActivity.updateCarMarker((DeliveryNavigationActivity) this.target);
                return;
            case 3:
                // Runs at most eight callbacks per pass, then reposts itself if more are queued.
                int executed = 0;
                while (executed < 8) {
                    Runnable task;
                    // The queue is polled and the dispatching flag cleared under the same lock, so
                    // an empty queue and a cleared flag are seen together.
                    synchronized (((LocationTracker) this.target).lock) {
                        task = (Runnable) ((LocationTracker) this.target).pendingQueue.pollFirst();
                        if (task == null) {
                            ((LocationTracker) this.target).dispatching = false;
                            return;
                        }
                    }
                    try {
                        // Callbacks run outside the lock, so they may enqueue more work without
                        // blocking.
                        task.run();
                    } catch (RuntimeException e) {
                        Log.w("NorthwindLocation", "Location callback failed", e);
                    }
                    executed++;
                }
                // After eight callbacks, the remaining work is posted to run later on the handler
                // instead of being run here.
                synchronized (((LocationTracker) this.target).lock) {
                    if (((LocationTracker) this.target).pendingQueue.isEmpty()) {
                        ((LocationTracker) this.target).dispatching = false;
                    } else {
                        ((LocationTracker) this.target).handler.post(this);
                    }
                }
                return;
            case 4:
                MapController mapController = (MapController) this.target;
                // The theme update is skipped after destruction or while tracking is off, since
                // this runs later than it was posted.
                if (!mapController.destroyed && mapController.trackingEnabled) {
                    mapController.updateTheme(true);
                }
                return;
            case 5:
                drainQueue();
                return;
            case 6:
                // Only two failures are swallowed, each matched by its exact message text: the
                // call after onSaveInstanceState and a null host when fetching the handler. Any
                // other message is rethrown.
                try {
                    androidx.activity.l_2.n((androidx.activity.l_2) this.target);
                    return;
                } catch (IllegalStateException originalException) {
                    if (TextUtils.equals(originalException.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        return;
                    }
                    throw originalException;
                } catch (NullPointerException originalException) {
                    if (TextUtils.equals(originalException.getMessage(), "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        return;
                    }
                    throw originalException;
                }
            case 7:
                NavigationController controller = (NavigationController) this.target;
                // Returning here ends the replay loop, because no repost happens.
                if (controller.destroyed || !controller.replaying) {
                    return;
                }
                // The generation is captured first so that a replay restarted during this run does
                // not get a stale repost below.
                long version = controller.replayGeneration;
                RouteResult result = ((NavigationController) this.target).replay;
                // Publishes only if the stored replay belongs to the current generation; a stale
                // one is passed over but the loop may still continue.
                if (result != null && result.version == version) {
                    // The sample is taken at the time elapsed since the replay started, on the
                    // elapsedRealtime clock.
                    ProgressSnapshot sampled = result.tracker.snapshotAt(SystemClock.elapsedRealtime() - ((NavigationController) this.target).replay.startedAtMillis);
                    // Copies the sampled fields but puts false in the fifth position.
                    ProgressSnapshot replayed = new ProgressSnapshot(
                            sampled.progress, sampled.point, sampled.side, sampled.headingConfirmed, false, sampled.guidance);
                    NavigationController activeController = (NavigationController) this.target;
                    Boolean previousLive = activeController.lastArrivalFlag;
                    // The second argument is true when no earlier flag exists or it differs from
                    // the replayed snapshot's valid value.
                    activeController.publish(
                            replayed,
                            previousLive == null || previousLive.booleanValue() != replayed.valid
                    );
                }
                NavigationController navigationController = (NavigationController) this.target;
                // Reposts every 250 ms only while replaying under the same generation.
                if (navigationController.replaying && version == navigationController.replayGeneration) {
                    navigationController.mainHandler.postDelayed(this, 250L);
                }
                return;
            case 8:
                AnimatedDrawable drawable = (AnimatedDrawable) this.target;
                // invalidateSelf follows so the new animation state is drawn.
                drawable.animate(true);
                drawable.invalidateSelf();
                return;
            case 9:
                ViewportLoader loader = (ViewportLoader) this.target;
                // A loader that is not started or is closed stops the poll, because nothing is
                // reposted.
                if (!loader.started || loader.closed) {
                    return;
                }
                // An immediate load happens only when idle: no region request, a pending bounding
                // box, no pending requests, and at least 15000 ms since the last load.
                if (loader.regionRequest == null && loader.pendingBbox != null && !loader.hasPendingRequests() && SystemClock.elapsedRealtime() - loader.lastLoadTime >= 15000) {
                    loader.scheduleLoad(0L);
                }
                // Reposting every 15 s keeps the check running as long as the loader stays started
                // and open.
                loader.handler.postDelayed(this, 15000L);
                return;
            case 10:
                StatefulView actionView = (StatefulView) this.target;
                // Clearing pendingState before drawableStateChanged makes the refresh use the
                // view's current state.
                actionView.pendingState = null;
                actionView.drawableStateChanged();
                return;
            case 11:
                SearchView.SearchAutoComplete completionView = (SearchView.SearchAutoComplete) this.target;
                // The keyboard is requested only while f is set, and f is cleared afterwards, so a
                // repeated post does nothing.
                if (completionView.f) {
                    ((InputMethodManager) completionView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(completionView, 0);
                    completionView.f = false;
                    return;
                }
                return;
            case 12:
                ActionMenuView menuView = ((Toolbar) this.target).a;
                // showOverflowMenu is called only when both the menu view and its presenter exist;
                // otherwise nothing happens.
                if (menuView != null) {
                    OverflowPresenter manager = menuView.t;
                    if (manager != null) {
                        manager.showOverflowMenu();
                        return;
                    }
                    return;
                }
                return;
            case 13:
                MainActivity activity9 = (MainActivity) this.target;
                // Refreshes and reposts every 1000 ms; this branch has no stop condition, so only
                // removing the callback ends it.
                activity9.refreshUi();
                activity9.handler.postDelayed(this, 1000L);
                return;
            case 14:
                RunnerApp runnerApp = (RunnerApp) this.target;
                // Every early exit still reposts, so the 2 s poll continues until something
                // removes the callback.
                if (runnerApp.creatingOrder || runnerApp.requestActive) {
                    runnerApp.mainHandler.postDelayed(this, 2000L);
                    return;
                }
                JSONObject payload = runnerApp.pendingPayload;
                if (payload == null) {
                    runnerApp.mainHandler.postDelayed(this, 2000L);
                    return;
                }
                JSONObject session = runnerApp.session;
                if (session == null) {
                    runnerApp.mainHandler.postDelayed(this, 2000L);
                    return;
                }
                // Set before the upload is handed off, so later ticks wait while requestActive
                // stays true.
                runnerApp.requestActive = true;
                // orderCounter is read now and passed in, so the upload carries the value from
                // submission time.
                long localOrderId = runnerApp.orderCounter;
                runnerApp.executor.execute(new PositionUploadTask(this, session, payload, localOrderId));
                runnerApp.mainHandler.postDelayed(this, 2000L);
                return;
            default:
                Object ignored = ((PendingAction) this.target).payload;
                return;
        }
    }

    /** Creates a dispatcher that always runs the default branch. */
    public TaskDispatcher(PendingAction action, int variant) {
        this.type = 15;
        this.target = action;
    }
}
