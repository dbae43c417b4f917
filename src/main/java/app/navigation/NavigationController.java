/*
 * Runs a turn-by-turn navigation session that is driven from the main thread. Location samples and
 * road data come in through public methods, which schedule progress work on a serial executor. The
 * resulting snapshots come back through onProgress, which detects arrival, starts reroutes and
 * picks voice prompts for the VoiceGuide. Route planning and road matching each run on a
 * one-thread pool. Three version counters (navigationVersion, routeVersion, roadVersion) are
 * bumped on each state change so that older asynchronous work can be told apart and dropped. Most
 * entry points call ensureAlive, so they must run on the main thread and before close.
 */
package app.navigation;

import app.delivery.ui.NamedThreadFactory;

import app.delivery.ui.RoadMatchTask;

import app.location.DispatchRunnable;

import app.map2.ComputeFactory;

import app.pool.ObjectPool;

import app.progress.ProgressTracker;

import app.tracking.DispatchAdapter;

import app.util.task.TaskDispatcher;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.mapsdk.internal.FileDeleteTask;
import cn.zalleno.mapsdk.internal.GeoPoint;
import cn.zalleno.mapsdk.internal.GuidanceController;
import cn.zalleno.mapsdk.internal.DestinationSide;
import cn.zalleno.mapsdk.internal.GuidanceTextParser;
import cn.zalleno.mapsdk.internal.ListenerAdapter;
import cn.zalleno.mapsdk.internal.ModeTransitionState;
import cn.zalleno.mapsdk.internal.DiagnosticListener;
import cn.zalleno.mapsdk.internal.MarkerIcon;
import cn.zalleno.mapsdk.internal.NavigationState;
import cn.zalleno.mapsdk.internal.RoadSegmentIndex;
import cn.zalleno.mapsdk.internal.RouteStep;
import cn.zalleno.mapsdk.internal.RouteUtils;
import cn.zalleno.mapsdk.internal.SolarTimes;
import cn.zalleno.mapsdk.internal.TurnType;
import cn.zalleno.mapsdk.internal.VoiceGuide;
import cn.zalleno.mapsdk.internal.VoicePrompt;

import java.util.Objects;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implements AutoCloseable: close stops navigation and tears down every executor and voice
 * resource, after which ensureAlive throws for most calls.
 */
public final class NavigationController implements AutoCloseable {
    public ZallenoRoute route;
    public ZallenoLatLng lastPosition;
    public ZallenoLocationSample lastSample;
    public NavigationState currentState;
    public NavigationState nextState;
    public NavigationState guideState;
    /**
     * Incremented by startNavigation, stopNavigation, arrival and tryAdoptRoute; postRouteResult
     * compares results against it inside the lock, possibly from a worker thread.
     */
    public volatile long navigationVersion;
    /**
     * Set only by close; ensureAlive throws once it is true, and close returns early on a second
     * call.
     */
    public boolean destroyed;
    public boolean navigating;
    /**
     * Set by tryAdoptRoute and cleared by startNavigation; its value is handed to each
     * ProgressTask.
     */
    public boolean rerouted;
    /**
     * True after setRoute; cleared by tryAdoptRoute and by requestRoute when bypassStaleGuard is
     * false. tryAdoptRoute returns false at its routeSet check while this is set.
     */
    public boolean routeSet;
    /**
     * Holds the valid flag of the most recent snapshot seen by onProgress, even a stale one;
     * startNavigation resets it to null.
     */
    public Boolean lastArrivalFlag;
    public NavigationCallback routeProvider;
    public RouteResult lastRouteResult;
    /**
     * Set by retryClosure; while set, onProgress ignores every snapshot after notifying the
     * listener. Only stopNavigation clears it.
     */
    public volatile boolean roadClosed;

    public final Handler mainHandler;
    /**
     * pendingResult and hasPending are read and written under lock, because postRouteResult may
     * run off the main thread.
     */
    public RouteResult pendingResult;
    public boolean hasPending;
    public final ThreadPoolExecutor planningExecutor;
    /**
     * Incremented by requestRoute and cancelPendingRoute; onProgress captures it before calling
     * the listener and drops the snapshot if it changed meanwhile.
     */
    public long routeVersion;
    public Future planningTask;
    public boolean planningInProgress;
    /**
     * The 30-second planning timeout currently posted on mainHandler; cancelPendingRoute removes
     * it.
     */
    public TimeoutTask timeoutTask;
    public GuidanceTracker listener;
    public final SerialExecutor executor;
    public long lastAdoptedMillis;
    public long lastProgressMillis;
    public final ProgressTracker progressTracker;
    public final SolarTimes solarTimes;
    public final Object lock;
    public RoadSegmentIndex roadIndex;
    /**
     * Passed to every ProgressTask; setRoadData, setRouteProvider and close reset it to null.
     */
    public RoadSegmentIndex pendingRoadIndex;
    public final ThreadPoolExecutor roadExecutor;
    /**
     * The value handed to each RoadMatchTask. cancelPlanning increments it before every new
     * submission, so each submitted task carries a distinct value.
     */
    public long roadVersion;
    public Future roadTask;
    public NavigationTracker tracker;
    public final TaskDispatcher dispatcher;
    /**
     * When true, arrival speaks a closing prompt; startNavigation resets it to true.
     */
    public boolean firstProgress;
    public final VoiceGuide voiceGuidance;
    public final progress.ProgressTracker progress = new progress.ProgressTracker();
    /**
     * Starts at -1 so that no navigationVersion value (which starts at 0) matches it initially.
     */
    public long appliedVersion = -1L;
    public NavigationState latestGuide, appliedGuide;
    public boolean replaying;
    public long replayGeneration;
    public RouteResult replay;
    public boolean simulating;
    /** Elapsed-realtime origin of the current tracker's timeline. */
    public long trackerStartedAt;

    /**
     * Must be called on the main thread, because checkMainThread runs partway through and throws
     * otherwise.
     */
    public NavigationController(Context context) {
        mainHandler = new Handler(Looper.getMainLooper());
        TimeUnit tu = TimeUnit.MILLISECONDS;
        // One planning thread with a one-slot queue: one task can run and one can wait. A further
        // submission throws RejectedExecutionException, which requestRoute turns into a busy
        // error.
        planningExecutor = new ThreadPoolExecutor(1, 1, 0L, tu, new ArrayBlockingQueue(1), new NamedThreadFactory(3));
        listener = new ObjectPool(20);
        executor = new SerialExecutor();
        lastAdoptedMillis = -1L;
        lastProgressMillis = -1L;
        ProgressTracker progressTracker1 = new ProgressTracker();
        // -1 marks "no value yet"; requestRoute treats a negative stableSinceMillis as not stable.
        progressTracker1.lastUpdateMillis = -1L;
        progressTracker1.stableSinceMillis = -1L;
        progressTracker1.lastFixMillis = -1L;
        progressTracker = progressTracker1;
        SolarTimes solarTimes1 = new SolarTimes();
        // The same -1 markers are restored by requestRoute before each planning run.
        solarTimes1.sunsetMillis = -1L;
        solarTimes1.sunriseMillis = -1L;
        solarTimes = solarTimes1;
        lock = new Object();
        Collections.emptyList();
        TimeUnit tu2 = TimeUnit.SECONDS;
        // Keep-alive is 10 seconds; setRoadData later enables core-thread timeout, so the single
        // matching thread exits after 10 idle seconds.
        roadExecutor = new ThreadPoolExecutor(1, 1, 10L, tu2, new ArrayBlockingQueue(1), new NamedThreadFactory(4));
        dispatcher = new TaskDispatcher(7, this);
        firstProgress = true;
        checkMainThread();
        // Reading the static executor initializes VoiceGuide before it is constructed.
        Object fileExecutor = VoiceGuide.sharedExecutor;
        // Fails with a NullPointerException before getApplicationContext is called on a null
        // context.
        Objects.requireNonNull(context);
        // Uses the application context, which outlives any single activity, for the long-lived
        // voice guide.
        voiceGuidance = new VoiceGuide(context.getApplicationContext(), new DispatchAdapter(6, this));
        voiceGuidance.diagnosticListener = new ListenerAdapter(21, this);
    }

    /**
     * Compares loopers; a worker thread with no looper gets null from myLooper and also fails the
     * check.
     */
    public static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Call on the main thread");
        }
    }

    /**
     * Cancels only the road-matching task, not route planning. The increment comes first, so the
     * version captured by the next RoadMatchTask differs from the cancelled one's.
     */
    public final void cancelPlanning() {
        ++roadVersion;
        // A Future from submit is a FutureTask, which is also a Runnable, so it can be dropped
        // from the queue if it has not started.
        if (roadTask != null) {
            roadTask.cancel(true);
            if (roadTask instanceof Runnable) {
                roadExecutor.remove((Runnable) roadTask);
            }
            roadTask = null;
        }
    }

    /**
     * Forwards to onProgress; the boolean decides whether the listener receives the snapshot.
     */
    public final void publish(ProgressSnapshot progress, boolean changed) {
        onProgress(progress, changed);
    }

    /** Re-evaluates progress so guidance sees the current state before an extra prompt. */
    public final void refreshGuidance() {
        ensureAlive();
        if (navigating) scheduleProgressUpdate();
    }

    /** Makes sure the voice guide has its speech engine before the voice switch is applied. */
    public final void prepareVoice() {
        ensureAlive();
        if (voiceGuidance.tts == null) voiceGuidance.loadTtsPackages();
    }

    /**
     * Checks the thread before the destroyed flag, so a wrong-thread call always reports the
     * thread problem.
     */
    public final void ensureAlive() {
        checkMainThread();
        if (destroyed) {
            throw new IllegalStateException("Navigation destroyed");
        }
    }

    /**
     * Consumes one progress snapshot. The steps run in a fixed order: listener notice, staleness
     * check, arrival, reroute, warnings, guidance-state handover, then prompt selection; each
     * early return skips everything after it.
     */
    public final void onProgress(ProgressSnapshot progress, boolean requestReroute) {
        // Captured before the listener call, because the listener may start or cancel planning,
        // which bumps routeVersion.
        long version = routeVersion;
        lastArrivalFlag = progress.valid;
        if (requestReroute) {
            // The listener is notified before the staleness checks, so it also sees snapshots that
            // are then ignored.
            listener.onProgressUpdate(progress);
        }
        if (destroyed || !navigating || version != routeVersion) return;
        if (roadClosed) return;
        // Arrival ends the session: the version bump makes queued progress tasks and route results
        // from this run stale, and the executor and dispatcher are cleared.
        if (progress.progress.hasArrived()) {
            navigating = false;
            ++navigationVersion;
            executor.clear();
            cancelPendingRoute();
            mainHandler.removeCallbacks(dispatcher);
            // Distance from the route's last geometry point to lastPosition, which requestRoute
            // uses as the destination. Example: 45 m selects the walk-to-destination wording; 12 m
            // selects the arrived-nearby wording.
            double distance = RouteUtils.haversineDistance(route.getGeometry().get(route.getGeometry().size() - 1), lastPosition);
            boolean isNearEnd = distance > 30.0;
            if (firstProgress) {
                VoiceGuide guidance = voiceGuidance;
                guidance.suppressCue = false;
                guidance.rerouteFlag = true;
                String directionSide;
                // Only LEFT, RIGHT and FRONT add a side phrase; any other side, including null,
                // uses the sideless sentences.
                if (progress.side == DestinationSide.LEFT) directionSide = "左侧";
                else if (progress.side == DestinationSide.RIGHT) directionSide = "右侧";
                else if (progress.side == DestinationSide.FRONT) directionSide = "前方";
                else directionSide = null;
                String text;
                if (directionSide != null) {
                    text = "目的地在您" + directionSide + "，" + (isNearEnd ? "请步行到达，导航结束" : "已到达附近，导航结束");
                } else {
                    text = isNearEnd ? "目的地就在附近，请步行到达，导航结束" : "已到达目的地附近，导航结束";
                }
                guidance.requestSpeech(text);
                // afterSpeechTask is cleared only when guidance is enabled and not destroyed.
                if (guidance.enabled && !guidance.destroyed) {
                    guidance.afterSpeechTask = null;
                }
            }
            listener.onArrival(progress.route);
            return;
        }
        // A reroute needs a route provider and at least one sample; without them the snapshot
        // falls through to the checks below.
        if (progress.rerouteRequested && routeProvider != null && lastSample != null) {
            listener.onRerouteStarted();
            // The session and route version are checked again after onRerouteStarted, before a
            // reroute is requested.
            if (destroyed || !navigating || version != routeVersion) return;
            // A NaN bearing is passed as a null heading. bypassStaleGuard is true, so requestRoute
            // keeps the current route and routeSet.
            requestRoute(lastSample.getLocation(), lastPosition,
                    !Double.isNaN(progress.point.bearing) ? (float) progress.point.bearing : null, true);
            return;
        }
        // While planning or off route, no voice prompt is chosen.
        if (planningInProgress || progress.progress.isOffRoute()) return;
        // Without a valid signal, only the signal warning is spoken for this snapshot.
        if (!progress.point.hasFix) {
            voiceGuidance.requestSpeech("定位信号不稳定，请留意道路");
            return;
        }
        // An unconfirmed heading combined with exactly this U-turn instruction speaks that
        // instruction directly and skips step guidance.
        if (!progress.headingConfirmed && "请在允许掉头的位置掉头".equals(progress.progress.getInstruction())) {
            voiceGuidance.requestSpeech("请在允许掉头的位置掉头");
            return;
        }
        // Hand the snapshot to voice guidance.
        VoiceGuide guidance = voiceGuidance;
        ZallenoNavigationProgress navProgress = progress.progress;
        ZallenoRoute currentRoute = route;
        GeoPoint fix = progress.point;
        DestinationSide side = progress.side;
        boolean headingConfirmed = progress.headingConfirmed;
        // The guide is rebuilt when the route object changed or no cue controller exists yet; a
        // null route clears it.
        if (guidance.route != currentRoute || guidance.cueState == null) {
            guidance.setGuide(currentRoute == null ? null : new NavigationState(currentRoute));
        }
        if (fix != null) {
            // Clamps speedFactor into [0.2, 3.0]: 5.0 becomes 3.0 and 0.1 becomes 0.2. The value
            // goes into the rebuilt GeoPoint.
            double latency = Math.max(0.2, Math.min(3.0, guidance.speedFactor));
            boolean simulated = fix.hasSpeed;
            String fixLanguage = fix.voice;
            double speed = fix.speed;
            double bearing = fix.bearing;
            double processing = fix.fixAgeSeconds;
            double accuracy = fix.accuracy;
            long timestamp = fix.timeMillis;
            boolean fixValid = fix.hasFix;
            boolean confirmed = fix.reliable;
            RouteUtils.resolveVoiceLocale(fixLanguage);
            String language = guidance.locale;
            // The point is copied into a new GeoPoint that carries the clamped latency and the
            // guide's locale instead of the incoming voice field. Later code reads this copy.
            fix = new GeoPoint(speed, bearing, processing, accuracy, timestamp, fixValid, confirmed, latency, simulated, language);
            guidance.gpsFix = fix;
            guidance.progress = navProgress;
            guidance.fixTime = SystemClock.elapsedRealtime();
        }
        // A pending guidance state takes over once nothing is being spoken; already spoken steps carry over.
        if (guidance.pendingGuide != null && guidance.cueState != null && !guidance.speaking && guidance.currentCue == null
                && fix != null && fix.hasFix && fix.reliable && !navProgress.isOffRoute()) {
            // Distance already travelled, measured on the old guide, becomes the starting progress
            // of the new controller.
            double traveled = guidance.guide.progressDistance(navProgress);
            GuidanceController oldGuidance = guidance.cueState;
            NavigationState newState = guidance.pendingGuide;
            // Steps within 30 m, or 8 seconds at current speed, beyond the furthest progress count
            // as passed. Example: 10 m/s gives 80 m.
            double margin = Math.max(30.0, fix.speed * 8.0);
            // This tests the old controller's prompt, which is separate from the VoiceGuide
            // currentCue checked in the condition above.
            if (oldGuidance.lastPrompt != null) {
                throw new IllegalStateException("Finish active audio before replacing guidance");
            }
            // Timing, progress and started state are copied over, so prompt spacing continues
            // across the swap instead of restarting.
            GuidanceController newGuidance = new GuidanceController(newState);
            newGuidance.guideStartTime = oldGuidance.guideStartTime;
            newGuidance.lastPromptTime = oldGuidance.lastPromptTime;
            newGuidance.lastPromptDistance = oldGuidance.lastPromptDistance;
            newGuidance.routeDistance = traveled;
            newGuidance.maxReached = Math.max(oldGuidance.maxReached, traveled);
            newGuidance.started = oldGuidance.started;
            newGuidance.lastUpdateTime = oldGuidance.lastUpdateTime;
            // The mode tracker is copied field by field into a new instance, so the new controller
            // does not share the old object.
            ModeTransitionState oldModes = oldGuidance.speedTracker;
            ModeTransitionState modes = new ModeTransitionState(oldModes.minSpeed, oldModes.scale, oldModes.createdAtMillis);
            modes.pendingMode = oldModes.pendingMode;
            modes.pendingSinceMillis = oldModes.pendingSinceMillis;
            modes.firstSeenMillis = oldModes.firstSeenMillis;
            modes.lastSeenMillis = oldModes.lastSeenMillis;
            modes.lastUpdateMillis = oldModes.lastUpdateMillis;
            modes.windowStartMillis = oldModes.windowStartMillis;
            modes.lastFixMillis = oldModes.lastFixMillis;
            modes.averageScore = oldModes.averageScore;
            modes.latestScore = oldModes.latestScore;
            modes.speedSum = oldModes.speedSum;
            modes.scoreAtPending = oldModes.scoreAtPending;
            modes.currentMode = oldModes.currentMode;
            modes.enabled = oldModes.enabled;
            newGuidance.speedTracker = modes;
            newGuidance.fastPathEnabled = oldGuidance.fastPathEnabled;
            // Indexes old steps by type, text and whole-metre position; steps that share a key are
            // collected in one list.
            HashMap map = new HashMap<>();
            for (RouteStep step : (List<RouteStep>) oldGuidance.route.steps) {
                ((List) map.computeIfAbsent(step.type + "|" + step.text + "|" + (long) Math.floor(step.position),
                        new ComputeFactory(6))).add(step);
            }
            for (RouteStep step : (List<RouteStep>) newState.steps) {
                RouteStep match = null;
                // Neighbouring metre buckets are scanned too, and a match needs positions within 1
                // m. Example: old 99.7 (bucket 99) and new 100.2 (bucket 100) match through offset
                // -1, since 0.5 < 1. The scan continues after a hit, so a hit in a higher bucket
                // replaces an earlier one.
                for (int offset = -1; offset <= 1; offset++) {
                    String typeKey = String.valueOf(step.type);
                    String text = step.text;
                    double stepDistance = step.position;
                    for (RouteStep candidate : (List<RouteStep>) map.getOrDefault(
                            typeKey + "|" + text + "|" + ((long) Math.floor(stepDistance) + offset), Collections.emptyList())) {
                        if (Math.abs(candidate.position - stepDistance) < 1.0) {
                            match = candidate;
                            break;
                        }
                    }
                }
                HashSet spokenIds = newGuidance.completedIds;
                // A matched step inherits the old step's completed status and ignored-junction
                // group.
                if (match != null) {
                    if (oldGuidance.completedIds.contains(match.id)) {
                        spokenIds.add(step.id);
                    }
                    if (oldGuidance.ignoredJunctions.contains(match.groupId)) {
                        newGuidance.ignoredJunctions.add(step.groupId);
                    }
                } else if (step.position <= newGuidance.maxReached + margin) {
                    spokenIds.add(step.id);
                }
                // A step whose expiry distance is behind maxReached is also completed. Example:
                // maxReached 500 and expireDistance 480 gives completed. The same holds for an
                // unmatched LEG step whose trigger is already passed.
                double endMeters = step.expireDistance;
                double maxProgress = newGuidance.maxReached;
                if (endMeters < maxProgress || match == null && step.type == TurnType.LEG && step.trigger <= maxProgress) {
                    spokenIds.add(step.id);
                }
            }
            // Install the new controller, promote the pending guide and clear it, so the handover
            // happens only once.
            guidance.cueState = newGuidance;
            NavigationState activeState = guidance.guide = guidance.pendingGuide;
            guidance.pendingGuide = null;
            // A new reporter is attached, and the diagnostic listener learns of the new state.
            newGuidance.reporter = new DispatchAdapter(7, guidance);
            DiagnosticListener listener = guidance.diagnosticListener;
            if (listener != null) {
                listener.onStateChanged(activeState);
            }
        }
        if (fix != null && fix.hasFix) {
            guidance.deviationState.onSignal(false, SystemClock.elapsedRealtime());
        }
        // The first matching condition wins. The message is reported only when it differs from
        // lastTextKey; an empty message reports the return to normal prompts.
        String stateMessage;
        if (!guidance.enabled) {
            stateMessage = "语音已关闭";
        } else if (!headingConfirmed) {
            stateMessage = "方向未确认，仅播报路线说明";
        } else if (fix != null && !fix.reliable) {
            stateMessage = "定位未确认";
        } else if (navProgress.isOffRoute()) {
            stateMessage = "等待偏航重规划";
        } else {
            stateMessage = "";
        }
        if (!stateMessage.equals(guidance.lastTextKey)) {
            guidance.lastTextKey = stateMessage;
            guidance.notifyEvent("state", "", stateMessage.isEmpty() ? "恢复正常播报" : stateMessage);
        }
        // When a focus request has waited at least 15 s since the last playback and the audio mode
        // is 0 (AudioManager.MODE_NORMAL), the wait is abandoned.
        if (guidance.enabled && guidance.focusRequestPending && guidance.audioManager != null
                && SystemClock.elapsedRealtime() - guidance.lastPlayTime >= 15000L
                && guidance.audioManager.getMode() == 0) {
            // Clearing these two values lets the prompt block below run in this same call.
            guidance.focusRequestPending = false;
            guidance.focusRetryTime = 0L;
            guidance.notifyEvent("state", "", "音频焦点恢复回调未到达，将为当前有效提示重新申请焦点");
        }
        // Prompts are chosen only while enabled, alive, not arrived, with no focus request
        // outstanding and past the retry time.
        if (guidance.enabled && !guidance.destroyed && !navProgress.hasArrived() && !guidance.focusRequestPending
                && SystemClock.elapsedRealtime() >= guidance.focusRetryTime) {
            long now = SystemClock.elapsedRealtime();
            if (guidance.cueState != null) {
                guidance.distanceBase = guidance.guide.progressDistance(navProgress);
                double spokenSeconds = RouteUtils.estimateDuration(guidance.currentText, guidance.locale);
                double introSeconds = guidance.repeatCue != null && ((String) guidance.repeatCue.state).equals(guidance.currentText)
                        ? RouteUtils.sumClipDuration((ArrayList) guidance.repeatCue.owner, guidance.locale) : spokenSeconds;
                GuidanceController current = guidance.cueState;
                // Remaining speech time of the current utterance. Example: 4 s of speech,
                // speedFactor 1 and 2.5 s since the start give 2.5 s; when not speaking it is 0.
                double remaining = guidance.speaking
                        ? Math.max(0.0, introSeconds + guidance.speedFactor - (now - guidance.speechStartTime) / 1000.0)
                        : 0.0;
                // The remaining time is stored as the controller's tolerance before buildPrompt
                // uses it.
                current.tolerance = Math.max(0.0, remaining);
                VoicePrompt prompt = guidance.cueState.buildPrompt(navProgress, now, guidance.speaking, fix, side, headingConfirmed);
                // The repeat cue is replayed instead of the regular prompt only when there is no
                // prompt or the prompt is a LEG step; break intro falls back to the regular
                // prompt.
                intro: {
                    if (guidance.suppressCue && !guidance.speaking && now >= guidance.suppressUntil
                            && fix != null && fix.reliable && !navProgress.isOffRoute()) {
                        if (prompt != null) {
                            RouteStep promptStep = prompt.step;
                            if (promptStep == null || promptStep.type != TurnType.LEG) {
                                break intro;
                            }
                        }
                        if (guidance.guide.hasSpeechWindow(guidance.distanceBase, fix, (String) guidance.repeatCue.state)) {
                            // Clearance ahead must exceed max(30, (clip seconds + age + speech
                            // delay + 8) × speed). Example: 4 s clips, 1 s age, 1 s delay and 10
                            // m/s need more than 140 m.
                            double clearance = guidance.guide.clearDistanceAhead(guidance.distanceBase);
                            double speed = fix.speed;
                            if (clearance > Math.max(30.0, (RouteUtils.sumClipDuration((ArrayList) guidance.repeatCue.owner, guidance.locale)
                                    + fix.fixAgeSeconds + fix.speechDelay + 8.0) * speed)) {
                                guidance.rerouteFlag = true;
                                guidance.requestSpeech((String) guidance.repeatCue.state);
                                return;
                            }
                        }
                    }
                }
                // Recording the prompt as the controller's lastPrompt makes any guidance handover
                // above throw until it is cleared elsewhere.
                if (prompt != null) {
                    guidance.rerouteFlag = false;
                    guidance.requestSpeech(prompt.text);
                    guidance.currentCue = prompt;
                    guidance.cueState.lastPrompt = prompt;
                    guidance.notifyEvent("selected", prompt.text, "已进入播放准备");
                }
            } else {
                // Without step guidance, announce from the instruction text.
                int level = 0;
                // Fallback prompts need no reroute flag, no speech in progress, and at least 8 s
                // since the last fallback prompt.
                if (!guidance.rerouteFlag && !guidance.speaking && now - guidance.lastSpeakRealtime >= 8000L) {
                    GuidanceTextParser prompts = guidance.cueMatcher;
                    String text;
                    if (!navProgress.hasArrived() && !navProgress.isOffRoute()) {
                        // The approach-to-start prompt is spoken once; prompts.enabled marks that
                        // it was already given.
                        if (navProgress.isApproachingStart()) {
                            if (prompts.enabled) {
                                text = null;
                            } else {
                                prompts.enabled = true;
                                text = "请先到导航起始位置";
                            }
                        } else {
                            double maneuverDistance = navProgress.getDistanceToManeuverMeters();
                            String instruction = navProgress.getInstruction();
                            String normalized = GuidanceTextParser.firstClause(instruction);
                            // level stays 0 when the first clause matches any of the excluded
                            // phrase patterns checked here.
                            if (!normalized.equals("出发")
                                    && (!normalized.startsWith("沿") || !normalized.endsWith("出发"))
                                    && (!normalized.startsWith("沿当前道路") || normalized.contains("转弯"))) {
                                // 25 m or less gives level 2; 150 m or less gives level 1;
                                // anything further gives level 0.
                                if (maneuverDistance <= 25.0) {
                                    level = 2;
                                } else if (maneuverDistance <= 150.0) {
                                    level = 1;
                                }
                            }
                            HashMap levels = prompts.cache;
                            // Stores the highest level announced per maneuver index, so each level
                            // is spoken at most once and only in rising order. Example: at 140 m,
                            // level 1 is spoken; at 20 m, level 2 is spoken; at 18 m, nothing is
                            // spoken.
                            if (level > ((Integer) levels.getOrDefault(navProgress.getManeuverIndex(), -1)).intValue()) {
                                levels.put(navProgress.getManeuverIndex(), level);
                                if (level == 0) {
                                    // Rounds to 100 m from 1000 m upward, otherwise to 10 m, with
                                    // a 10 m minimum. Examples: 1234 gives 1200; 87 gives 90; 3
                                    // gives 10.
                                    text = "沿当前道路继续行驶"
                                            + Math.max(10L, Math.round(maneuverDistance / (maneuverDistance >= 1000.0 ? 100 : 10))
                                            * (maneuverDistance >= 1000.0 ? 100 : 10))
                                            + "米";
                                } else if (!normalized.startsWith("驶入环岛") && !normalized.startsWith("驶出环岛")) {
                                    String shortText = GuidanceTextParser.classifyInstruction(instruction);
                                    if (level == 2) {
                                        shortText = GuidanceTextParser.normalizeKeepLane(shortText);
                                    }
                                    long rounded;
                                    long cap;
                                    // Level 2 rounds to 5 m with a 25 m cap; level 1 rounds to 10
                                    // m with a 150 m cap; both have a 10 m floor. Examples: 23
                                    // gives 25; 7 gives 10; 143 gives 140.
                                    if (level == 2) {
                                        rounded = Math.round(maneuverDistance / 5.0) * 5L;
                                        cap = 25L;
                                    } else {
                                        rounded = Math.round(maneuverDistance / 10.0) * 10L;
                                        cap = 150L;
                                    }
                                    text = "前方" + (int) Math.max(10L, Math.min(cap, rounded)) + "米，" + shortText;
                                } else {
                                    // Roundabout entry and exit instructions are spoken without a
                                    // distance.
                                    text = level == 2 ? GuidanceTextParser.classifyInstruction(instruction) : "前方路口，" + instruction;
                                }
                            } else {
                                text = null;
                            }
                        }
                    } else {
                        text = null;
                    }
                    if (text != null) {
                        // The 8-second spacing timer restarts only when text was actually
                        // produced.
                        guidance.lastSpeakRealtime = now;
                        guidance.requestSpeech(text);
                    }
                }
            }
        }
    }

    /**
     * Results tagged with an earlier navigation version are dropped. While hasPending is set,
     * later results only replace pendingResult, so a single main-thread post delivers the newest
     * one.
     */
    public final void postRouteResult(RouteResult resultDelivery) {
        // The same lock guards stopNavigation clearing pendingResult, so a result cannot be stored
        // after a stop has cleared it.
        synchronized (lock) {
            if (resultDelivery.version != navigationVersion) return;
            this.pendingResult = resultDelivery;
            if (hasPending) return;
            hasPending = true;
        }
        mainHandler.post(new DispatchRunnable(11, this));
    }

    /**
     * Does nothing outside navigation. The task receives navigationVersion together with the
     * current route, destination, sample, road index and flags.
     */
    public final void scheduleProgressUpdate() {
        if (!navigating) return;
        executor.submit(new ProgressTask(this, navigationVersion, route, lastPosition,
                routeSet, null, pendingRoadIndex, lastSample, planningInProgress, rerouted));
    }

    /**
     * Only checks the thread, so it also works after close.
     */
    public final void setLanguage(String language) {
        checkMainThread();
        VoiceGuide guidance = voiceGuidance;
        String normalized = RouteUtils.resolveVoiceLocale(language);
        // A changed locale interrupts speech, bumps the generation, drops pending text and shuts
        // down the speech engine. prepareVoice then reloads the engine because tts is null.
        if (!normalized.equals(guidance.locale)) {
            guidance.interruptSpeech("导航播报语言已切换", false);
            guidance.locale = normalized;
            guidance.generation++;
            guidance.pendingText = null;
            TextToSpeech textToSpeech = guidance.tts;
            if (textToSpeech != null) {
                textToSpeech.stop();
                guidance.tts.shutdown();
                guidance.tts = null;
            }
            guidance.ttsReady = false;
            guidance.ttsUseFallback = true;
        }
    }

    /**
     * Refused while navigating or planning. Installing a provider cancels road matching and clears
     * the route, destination and road index.
     */
    public final void setRouteProvider(NavigationCallback provider) {
        ensureAlive();
        if (navigating || planningInProgress) {
            throw new IllegalStateException("Stop navigation before replacing route provider");
        }
        routeProvider = provider;
        cancelPlanning();
        pendingRoadIndex = null;
        Collections.emptyList();
        route = null;
        lastPosition = null;
    }

    public final void setRoadData(List<ZallenoRoad> remoteRoads) {
        ensureAlive();
        // Limits are checked before any state changes: more than 50000 roads, or a running total
        // above 500000 points, throws and leaves the previous data in place.
        if (remoteRoads.size() > 50000) {
            throw new IllegalArgumentException("Too many matching roads");
        }
        List<ZallenoRoad> roads = new ArrayList<>();
        int points = 0;
        for (ZallenoRoad remoteRoad : remoteRoads) {
            points += remoteRoad.getPoints().size();
            if (points > 500000) {
                throw new IllegalArgumentException("Too many matching points");
            }
            roads.add(new ZallenoRoad(remoteRoad.getId(), remoteRoad.getName(),
                    remoteRoad.getRoadClass(), remoteRoad.isOneWay(),
                    remoteRoad.getSpeedKph(), remoteRoad.getPoints(), remoteRoad.isIsolated()));
        }
        // Cancels the previous match and clears the index first, so an empty list leaves no road
        // index and no task.
        cancelPlanning();
        Collections.unmodifiableList(roads);
        pendingRoadIndex = null;
        if (navigating) scheduleProgressUpdate();
        if (roads.isEmpty()) return;
        // Read after cancelPlanning's increment, so this task carries the newest version.
        long version = roadVersion;
        roadExecutor.allowCoreThreadTimeOut(true);
        roadTask = roadExecutor.submit(new RoadMatchTask(this, roads, version, 2));
    }

    /**
     * Only allowed while not navigating. The route and destination are validated together, and
     * pending planning is cancelled before they are stored.
     */
    public final void setRoute(ZallenoRoute newRoute, ZallenoLatLng deviationCenter) {
        ensureAlive();
        if (navigating) {
            throw new IllegalStateException("Stop navigation first");
        }
        NavigationTracker.validateRoute(newRoute, deviationCenter);
        cancelPendingRoute();
        route = newRoute;
        lastPosition = deviationCenter;
        routeSet = true;
    }

    public final void startNavigation() {
        ensureAlive();
        // The tracker reset happens before the checks, so even a call that then throws resets it.
        progressTracker.reset();
        if (planningInProgress || route == null) {
            throw new IllegalStateException("Calculate a route before starting navigation");
        }
        // A repeated start while navigating returns here without bumping the version.
        if (navigating) return;
        firstProgress = true;
        guideState = null;
        nextState = null;
        // Makes results and progress tasks from any earlier session stale before the first update
        // is scheduled.
        ++navigationVersion;
        rerouted = false;
        lastArrivalFlag = null;
        navigating = true;
        voiceGuidance.resetState();
        scheduleProgressUpdate();
        mainHandler.removeCallbacks(dispatcher);
        // The dispatcher is removed first, so only one delayed post (250 ms) is pending.
        mainHandler.postDelayed(dispatcher, 250);
    }

    public final void stopNavigation() {
        ensureAlive();
        progressTracker.reset();
        roadClosed = false;
        navigating = false;
        // The version is bumped before the executor is cleared, so the TimeoutTask below carries
        // the new version.
        ++navigationVersion;
        executor.clear();
        executor.submit(new TimeoutTask(this, navigationVersion, 0));
        lastRouteResult = null;
        // pendingResult is cleared under the lock shared with postRouteResult.
        synchronized (lock) {
            pendingResult = null;
        }
        cancelPendingRoute();
        mainHandler.removeCallbacks(dispatcher);
        voiceGuidance.resetState();
    }

    /**
     * The location must be non-null, or a NullPointerException is thrown.
     */
    public final void updateLocation(ZallenoLocationSample sample) {
        ensureAlive();
        Objects.requireNonNull(sample.getLocation());
        // Samples stamped more than 5 s ahead of the wall clock are dropped; older-than-last
        // samples are dropped too. Equal timestamps are accepted.
        if (sample.getRecordedAtMillis() > System.currentTimeMillis() + 5000) return;
        if (lastSample != null && sample.getRecordedAtMillis() < lastSample.getRecordedAtMillis()) return;
        lastSample = sample;
        if (navigating) scheduleProgressUpdate();
    }

    /**
     * Idempotent. stopNavigation runs while destroyed is still false, because it calls
     * ensureAlive; setting destroyed first would make it throw.
     */
    @Override
    public final void close() {
        checkMainThread();
        if (destroyed) return;
        stopNavigation();
        destroyed = true;
        executor.close();
        cancelPlanning();
        roadExecutor.shutdownNow();
        pendingRoadIndex = null;
        Collections.emptyList();
        planningExecutor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
        VoiceGuide guidance = voiceGuidance;
        guidance.destroyed = true;
        guidance.pendingText = null;
        guidance.releaseTrack();
        guidance.generation++;
        AudioManager audioManager = guidance.audioManager;
        if (audioManager != null) {
            audioManager.unregisterAudioDeviceCallback(guidance.deviceCallback);
        }
        // Tracks and files are released under the guide's lock. Each file is deleted on the shared
        // executor, and both sets are emptied.
        synchronized (guidance.lock) {
            for (AudioTrack track : (HashSet<AudioTrack>) guidance.pendingKeys) {
                VoiceGuide.releaseTrackAsync(track);
            }
            guidance.pendingKeys.clear();
            for (File file : (HashSet<File>) guidance.seenIds) {
                ThreadPoolExecutor fileExecutor = VoiceGuide.sharedExecutor;
                fileExecutor.execute(new FileDeleteTask(file, 0));
            }
            guidance.seenIds.clear();
        }
        guidance.ttsGeneration++;
        guidance.cueExecutor.shutdownNow();
        guidance.abandonFocus();
        guidance.releasePlayer();
        guidance.handler.removeCallbacksAndMessages(null);
        guidance.cancelInitTimeout(); guidance.cancelPlayerTimeout(); guidance.cancelTtsTimeout();
        guidance.shutdownTts();
        guidance.singleExecutor.shutdown();
        TextToSpeech textToSpeech = guidance.tts;
        if (textToSpeech != null) {
            textToSpeech.stop();
            guidance.tts.shutdown();
            guidance.tts = null;
        }
        // The listener is replaced and the route, provider and samples are dropped, so no later
        // callback reaches old objects.
        listener = new ObjectPool(21);
        routeProvider = null;
        route = null;
        lastPosition = null;
        lastSample = null;
    }

    /**
     * Only reaching the end swaps routes. The true returns before that leave the current route in
     * place, and every false return rejects the candidate.
     */
    public final boolean tryAdoptRoute(ZallenoRoute oldRoute, ZallenoRoute newRoute, ZallenoLocationSample sample, boolean requireRouteNotChanged) {
        ensureAlive();
        // Requires the same route object, isOnTrack, and a sample recorded no more than 15 s ago.
        if (route != oldRoute || !isOnTrack() || sample == null
                || System.currentTimeMillis() - sample.getRecordedAtMillis() > 15000L) return false;
        NavigationTracker.validateRoute(newRoute, lastPosition);
        List<ZallenoLatLng> geom;
        // Destinations of the old and new routes must lie within 20 m of each other.
        if (RouteUtils.haversineDistance(oldRoute.getGeometry().get(oldRoute.getGeometry().size() - 1),
                newRoute.getGeometry().get(newRoute.getGeometry().size() - 1)) > 20.0) return false;
        double prevDistance = RouteUtils.haversineDistance(sample.getLocation(), lastSample.getLocation());
        boolean invalidPrev = prevDistance > 100.0;
        if (invalidPrev) return false;
        double dist = RouteUtils.distanceToRoute(newRoute, lastSample.getLocation());
        // Tolerance is accuracy clamped to [10, 25] m. Example: 40 m accuracy allows 25 m; 5 m
        // allows 10 m.
        if (dist > Math.max(10.0f, Math.min(25.0f, lastSample.getAccuracyMeters()))) return false;
        if (RouteUtils.isOffRoute(lastSample, newRoute)) return false;
        // With requireRouteNotChanged, all geometric checks have passed and no swap is made.
        if (requireRouteNotChanged) return true;
        if (routeSet) return false;
        // Heading counts only with bearing, speed and at least 1.2 m/s.
        boolean hasValidSpeed = lastSample.hasBearing() && lastSample.hasSpeed() && lastSample.getSpeedMetersPerSecond() >= 1.2f;
        boolean isOppositeDirection = hasValidSpeed && RouteUtils.isOppositeHeadingRoute(newRoute, lastSample.getBearingDegrees());
        double oldRemaining = lastRouteResult.tracker.progress.getRemainingSeconds();
        double newDuration = newRoute.getDurationSeconds();
        boolean invalidOld = Double.isInfinite(oldRemaining) || Double.isNaN(oldRemaining);
        // Non-finite or non-positive remaining time, or a non-finite or negative new duration,
        // returns true without a swap.
        if (invalidOld || Double.isInfinite(newDuration) || Double.isNaN(newDuration)) return true;
        if (oldRemaining <= 0.0 || newDuration < 0.0) return true;
        double reduction = oldRemaining - newDuration;
        // The new route must save max(60 s, 10%) of the remaining time, or max(180 s, 25%) when
        // opposite. Example: 1200 s remaining and 1000 s new saves 200 s; the normal threshold of
        // 120 s passes, while the opposite threshold of 300 s returns true without a swap.
        double requiredReduction = isOppositeDirection ? oldRemaining * 0.25 : oldRemaining * 0.1;
        double minSeconds = isOppositeDirection ? 180.0 : 60.0;
        if (reduction < Math.max(minSeconds, requiredReduction)) return true;
        double speed = lastRouteResult.tracker.speedMps();
        boolean invalidSpeed = Double.isInfinite(speed) || Double.isNaN(speed);
        double travelSpeed = invalidSpeed ? 0.0 : Math.max(0.0, speed);
        // Look-ahead is 100 m or 10 s of travel. Example: 15 m/s gives 150 m.
        double lookAhead = Math.max(100.0, travelSpeed * 10.0);
        // Only the first step with an interior geometry index is checked; a first maneuver nearer
        // than the look-ahead rejects the swap.
        for (ZallenoRouteStep step : newRoute.getSteps()) {
            if (step.getGeometryIndex() <= 0 || step.getGeometryIndex() >= (geom = newRoute.getGeometry()).size() - 1) continue;
            double accumulated = 0.0;
            for (int i = 1; i <= step.getGeometryIndex(); ++i) {
                accumulated += RouteUtils.haversineDistance(geom.get(i - 1), geom.get(i));
            }
            if (accumulated < lookAhead) return false;
            break;
        }
        // The swap cancels planning and bumps the version, so older results are dropped before
        // progress is rescheduled.
        cancelPendingRoute();
        route = newRoute;
        guideState = null;
        nextState = null;
        ++navigationVersion;
        rerouted = true;
        routeSet = false;
        voiceGuidance.resetState();
        scheduleProgressUpdate();
        listener.onRouteChanged(newRoute);
        return true;
    }

    public final void retryClosure() {
        ensureAlive();
        // Needs an active session, a destination and a sample no older than 5 s.
        if (!navigating || lastSample == null || lastPosition == null) return;
        long age = System.currentTimeMillis() - lastSample.getRecordedAtMillis();
        if (age > 5000) return;
        // The first call marks the road closed, cancels planning and speaks the closure notice;
        // later calls skip straight to rerouting.
        if (!roadClosed) {
            roadClosed = true;
            if (planningInProgress) cancelPendingRoute();
            VoiceGuide guidance = voiceGuidance;
            if (guidance.enabled && !guidance.destroyed) {
                guidance.rerouteFlag = true;
                guidance.requestSpeech("前方道路封闭，请勿驶入，正在重新规划");
            }
        }
        // Once the cancellation above has cleared planningInProgress, the reroute request proceeds
        // in the same call.
        if (planningInProgress) return;
        listener.onRerouteStarted();
        // Bearing is sent only when finite and at a speed of 1.2 m/s or more; otherwise planning
        // gets no heading.
        float bearing = lastSample.getBearingDegrees();
        Float heading = !Float.isInfinite(bearing) && !Float.isNaN(bearing)
                && lastSample.getSpeedMetersPerSecond() >= 1.2f ? Float.valueOf(lastSample.getBearingDegrees()) : null;
        requestRoute(lastSample.getLocation(), lastPosition, heading, true);
    }

    /**
     * Always cancels earlier planning first, so at most one planning task is tracked at a time.
     */
    public final void requestRoute(ZallenoLatLng start, ZallenoLatLng end, Float heading,
                                   boolean bypassStaleGuard) {
        if (routeProvider == null) {
            throw new IllegalStateException("Set road data or route provider first");
        }
        cancelPendingRoute();
        long version = ++routeVersion;
        planningInProgress = true;
        solarTimes.sunsetMillis = -1L;
        solarTimes.sunriseMillis = -1L;
        solarTimes.polarState = 0;
        NavigationCallback provider = routeProvider;
        int priority = 0;
        // averageSpeed of 250 or more gives priority 2. Otherwise, at least 8 s since
        // stableSinceMillis and an average of 60 or more give priority 1.
        if (progressTracker.averageSpeed >= 250.0) {
            priority = 2;
        } else {
            long stableSince = progressTracker.stableSinceMillis;
            if (stableSince >= 0 && progressTracker.lastUpdateMillis - stableSince >= 8000
                    && progressTracker.averageSpeed >= 60.0) {
                priority = 1;
            }
        }
        // The predicted end is used only for in-session reroutes with a heading and no road
        // closure.
        boolean usePredictedEnd = bypassStaleGuard && !roadClosed && heading != null;
        // A fresh request clears the route and destination, so startNavigation refuses until a
        // result arrives.
        if (!bypassStaleGuard) {
            route = null;
            lastPosition = null;
            routeSet = false;
        }
        // The timeout carries this version, so a later request's version differs from it.
        timeoutTask = new TimeoutTask(this, version, 1);
        mainHandler.postDelayed(timeoutTask, 30000);
        try {
            planningTask = planningExecutor.submit(new RouteTask(this, provider, start, end, heading,
                    usePredictedEnd, priority, version, bypassStaleGuard));
        } catch (RejectedExecutionException e) {
            mainHandler.removeCallbacks(timeoutTask);
            planningInProgress = false;
            throw new IllegalStateException("Route planner is busy", e);
        }
    }

    /**
     * Decides whether the session is steady enough for a route swap, using the last result's
     * tracker at the current elapsed time.
     */
    public final boolean isOnTrack() {
        ensureAlive();
        if (!navigating || planningInProgress || roadClosed || voiceGuidance.speaking) return false;
        if (lastRouteResult == null || lastRouteResult.version != navigationVersion || lastSample == null) return false;
        ProgressSnapshot snapshot = lastRouteResult.tracker.snapshotAt(SystemClock.elapsedRealtime() - lastRouteResult.startedAtMillis);
        float accuracy = lastSample.getAccuracyMeters();
        // Accuracy must be finite and within (0, 20] m.
        if (Float.isInfinite(accuracy) || Float.isNaN(accuracy) || lastSample.getAccuracyMeters() <= 0f || lastSample.getAccuracyMeters() > 20f) return false;
        // The snapshot must come from the very sample last received.
        if (snapshot.point.timeMillis != lastSample.getRecordedAtMillis()) return false;
        double completedDistance = lastRouteResult.state.totalLength - snapshot.progress.getRemainingMeters();
        double speed = snapshot.speedMps();
        double lookAhead = Math.max(100.0, Math.max(0.0, speed) * 10.0);
        NavigationState state = guideState != null ? guideState : lastRouteResult.state;
        // Any bend, critical or straight step from 30 m behind to one look-ahead ahead blocks.
        // Example: completed 1000 m at 12 m/s (120 m ahead): a step at 980 blocks, while one at
        // 1120 or 960 does not.
        for (RouteStep step : (List<RouteStep>) state.steps) {
            if (step.type == TurnType.BEND || step.type == TurnType.CRITICAL || step.type == TurnType.STRAIGHT) {
                double stepDistance = step.position;
                if (stepDistance >= completedDistance - 30.0 && stepDistance - completedDistance < lookAhead) return false;
            }
        }
        // Also requires a valid, heading-confirmed, on-route snapshot, a sample younger than 3 s,
        // and the next maneuver beyond the look-ahead.
        return snapshot.valid && snapshot.headingConfirmed && !snapshot.progress.hasArrived() && !snapshot.progress.isOffRoute()
                && !snapshot.progress.isApproachingStart() && System.currentTimeMillis() - lastSample.getRecordedAtMillis() < 3000
                && snapshot.progress.getDistanceToManeuverMeters() > Math.max(100.0, Math.max(0.0, snapshot.speedMps()) * 10.0);
    }

    /**
     * Bumps routeVersion first, so onProgress drops any snapshot whose captured version predates
     * this call.
     */
    public final void cancelPendingRoute() {
        ++routeVersion;
        if (timeoutTask != null) mainHandler.removeCallbacks(timeoutTask);
        if (planningTask != null) {
            planningTask.cancel(true);
            // The task is removed from the queue if it has not started, and planningInProgress is
            // cleared even when there was no task.
            if (planningTask instanceof Runnable) planningExecutor.remove((Runnable) planningTask);
            planningTask = null;
        }
        planningInProgress = false;
    }
}
