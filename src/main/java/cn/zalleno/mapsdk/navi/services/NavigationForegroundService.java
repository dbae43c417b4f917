/*
 * Runs one navigation session inside an Android service and owns everything it needs: the
 * controller, the HTTP client and the road-data helpers built from that client, location tracking,
 * and timers on the main-thread handler. startNavigation needs ensureNavigation to have run first;
 * it builds these parts, starts location fixes at 1 s, and posts the progress, start-timeout and
 * ticker tasks. stopNavigation and endSession take the session down again, each to a different
 * depth. Helper objects built with this service share its state through the public fields. The
 * authorization loop started by startTracking only sends checks after startNavigation has set
 * apiClient and started. publishState pushes progress to resumed bound screens and to the
 * notification.
 */
package cn.zalleno.mapsdk.navi.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import app.delivery.ui.ActivityHolder;
import app.location.DispatchRunnable;
import app.location.LocationRequest;
import app.location.LocationTracker;
import app.maps.support.HttpClient;
import app.maps.support.SdkUtils;
import app.navigation.NavigationController;
import app.navigation.ProgressSnapshot;
import app.navigation2.AuthCheckCallback;
import app.navigation2.AuthToken;
import app.navigation2.CachedTile;
import app.navigation2.ClosureMonitor;
import app.navigation2.FileStore;
import app.navigation2.InitRequest;
import app.navigation2.NavigationActionTask;
import app.navigation2.NavigationEventListener;
import app.navigation2.NavigationOverlay;
import app.navigation2.NavigationTicker;
import app.navigation2.NavigationTimerTask;
import app.navigation2.NetworkMonitor;
import app.navigation2.OnlineCheckState;
import app.navigation2.RouteFetcher;
import app.navigation2.RouteHealth;
import app.navigation2.RouteRequest;
import app.navigation2.ServiceBinder;
import app.navigation2.ServiceFixListener;
import app.navigation2.TelemetryReporter;
import app.offline.OfflineRouteCache;
import app.routing.RouteEngine;
import app.tasks.PendingTask;

import callbacks.NavigationCallbacks;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.BackoffController;
import cn.zalleno.mapsdk.internal.GeoPoint;
import cn.zalleno.mapsdk.internal.MarkerIcon;
import cn.zalleno.mapsdk.internal.MarkerOptions2;
import cn.zalleno.mapsdk.internal.NavigationState;
import cn.zalleno.mapsdk.internal.VoiceTask;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import navigation.RouteCheckState;

/**
 * Hosts one turn-by-turn navigation session: the navigation controller, location intake, road
 * data, authorization checks, reroute, the progress tick and the notification. Subclasses react
 * through the hooks; each hook that the subclasses name differently exists under both names, the
 * first forwarding to the second.
 */
public abstract class NavigationForegroundService extends Service {
    /**
     * updateNotification and promoteToForeground post under this same id, so each call replaces
     * the one ongoing notification instead of adding another.
     */
    public static final int NOTIFICATION_ID = 4822;
    public static final String CHANNEL_ID = "zalleno-navigation";

    /**
     * onCreate sets all three aliases to the same instance, and onDestroy clears them together.
     */
    public static NavigationForegroundService activeService, current, instance;

    /**
     * stopNavigation sets stopped but never clears started, so updateNotification keeps posting
     * after a session has ended.
     */
    public boolean started, starting, stopped, running, navigating, released, paused;
    /**
     * Incremented by each startNavigation before the RouteFetcher for that start is built, so each
     * fetcher carries the current session's number.
     */
    public long sessionId;
    public long activeStartMillis;
    public Long requestEpoch;
    public long routeChangeId;
    /**
     * The current time in milliseconds, written in base 36 at each start; it labels the three
     * backoff controllers and is the route id handed to onRouteChanged.
     */
    public String traceId = "";

    public Handler handler, mainHandler;
    /**
     * A single worker thread, so offline downloads and state saves run one at a time in the order
     * they were queued; onDestroy shuts it down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public Future onlineCheckFuture, onlineCheckTask, pendingCheck;
    public PowerManager.WakeLock wakeLock;

    public NavigationController controller;
    /**
     * Passed to the controller only when ensureNavigation builds it, and to each new HttpClient,
     * so a change here does not reach a controller that already exists.
     */
    public String navLanguage = "zh";
    public NavigationState navigationState;
    public NavigationEventListener eventListener;

    public ZallenoRoute route;
    public ZallenoRoute offlineRoute, resultRoute, storedRoute, pendingRouteChange;
    public RouteRequest routeSnapshot;
    public ZallenoLatLng origin, destination, corridorAnchor;
    public String destinationName;
    public List<ZallenoLatLng> waypoints = new ArrayList<>();
    public RouteRequest config;
    public String routePreference = "TIME";
    public MarkerIcon marker;
    public HttpClient routeClient, activeClient, apiClient;
    public String serviceUrl, datasetId;
    public boolean usingOfflineRoute;
    public final RouteHealth routeHealth = new RouteHealth();
    public final OnlineCheckState onlineCheck = new OnlineCheckState();
    public boolean onlineCheckBlocked;
    public final RouteCheckState checkState = new RouteCheckState();
    public String routeCacheKey, routeCacheOwner, storeKey, storeId;
    public CachedTile roadSource;
    public ClosureMonitor closureMonitor;
    /**
     * Three separate controllers; each start sets their labels to traceId, and the expectedCode of
     * the last two travels with every download task.
     */
    public final BackoffController rerouteState = new BackoffController();
    public final BackoffController failureBackoff = new BackoffController();
    public final BackoffController movementMonitor = new BackoffController();
    /**
     * retryTask and movementTask are removed from the handler by cancelPendingWork; the other
     * three are NavigationActionTask instances built in onCreate.
     */
    public Runnable retryTask, movementTask, progressTask, stopRunnable;

    public AuthToken authorization;
    /**
     * With the defaults, isAuthorized is false until a check is in flight or a validity window is
     * set, unless the offline route is in use.
     */
    public boolean authRequired = true, authCheckPending;
    /**
     * authValidUntilElapsed is on the elapsedRealtime clock, so device sleep does not stretch the
     * authorization window.
     */
    public long authCheckId, authValidUntilElapsed;
    public NavigationActionTask authCheckTask, authExpiryTask, startTimeoutTask;

    public ZallenoLocationSample lastSample, lastLocation;
    public int lastLocationErrorCode;
    public String locationErrorMessage;
    public LocationTracker locationTracker;
    public NetworkMonitor networkMonitor;

    public ProgressSnapshot progressSnapshot;
    public NavigationOverlay guidanceView;
    public String statusText = "";
    /**
     * Keeps registration order and drops duplicates; publishState walks a copy, so a screen may
     * register or unregister while it is being refreshed.
     */
    public final LinkedHashSet<ActivityHolder> listeners = new LinkedHashSet<>();
    public long lastRefreshAt, lastSavedAt;

    public TelemetryReporter telemetry;
    public boolean telemetryEnabled = true;
    public long lastTickUptime, lastThreadCpuMillis, lastProcessCpuMillis;
    public NavigationTicker runtimeTicker, wakeTicker;

    @Override
    public void onCreate() {
        super.onCreate();
        activeService = current = instance = this;
        // Both names point to one main-looper handler, so every posted task and ticker runs on the
        // UI thread.
        handler = mainHandler = new Handler(Looper.getMainLooper());
        telemetry = new TelemetryReporter();
        guidanceView = new NavigationOverlay(this, new DispatchRunnable(16, new app.navigation2.HostReopener(this)));
        // These tasks are built once and kept, because removeCallbacks only removes a Runnable
        // posted as the very same object; a fresh instance would leave the old post queued.
        progressTask = new NavigationActionTask(this, 4);
        stopRunnable = new NavigationActionTask(this, 2);
        authCheckTask = new NavigationActionTask(this, 0);
        authExpiryTask = new NavigationActionTask(this, 1);
        startTimeoutTask = new NavigationActionTask(this, 5);
        // After a failed download: the routing graph again (failureBackoff), the corridor maps again
        // (movementMonitor).
        retryTask = () -> executor.execute(new PendingTask(this, routeSnapshot, failureBackoff.expectedCode));
        movementTask = () -> executor.execute(new VoiceTask(this, routeSnapshot, route, movementMonitor.expectedCode));
        runtimeTicker = new NavigationTicker(this, 0);
        wakeTicker = new NavigationTicker(this, 1);
        PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":navigation");
        // Without reference counting, a single release frees the lock however many times it was
        // acquired, which is why stopNavigation releases it only once.
        wakeLock.setReferenceCounted(false);
        networkMonitor = new NetworkMonitor(0, this);
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        if (connectivity != null) {
            try {
                // If the callback cannot be registered, the service keeps running without network
                // change notices.
                connectivity.registerDefaultNetworkCallback(networkMonitor);
            } catch (RuntimeException e) {
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder(this);
    }

    @Override
    public void onDestroy() {
        // Stops with keepState false, so the progress snapshot is cleared before the service is
        // marked released.
        stopNavigation(false);
        released = true;
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        if (connectivity != null) {
            try {
                connectivity.unregisterNetworkCallback(networkMonitor);
            } catch (RuntimeException e) {
            }
        }
        // Done after stopNavigation, which may still call controller.stopNavigation on the open
        // controller.
        if (controller != null) controller.close();
        controller = null;
        // Interrupts a download that is running and drops queued tasks, so none of them runs after
        // destruction.
        executor.shutdownNow();
        // Clears the static aliases only when this instance is still the active one, so a newer
        // service instance keeps its reference.
        if (activeService == this) activeService = current = instance = null;
        super.onDestroy();
    }

    // ---- hooks ----

    public LocationTracker createLocationTracker() {
        // The default tracker; subclasses can override this to supply their own, and
        // startNavigation calls it at every start.
        return new LocationTracker(new RouteEngine(MarkerOptions2.getInstance(this)));
    }

    /**
     * Drops source, fix and distance and forwards the rest, so a subclass that overrides only
     * onNavigationEvent still receives every reported event.
     */
    public void onEventReported(String event, String id, int code, String source, GeoPoint fix, Double distanceMeters, Map payload) {
        onNavigationEvent(event, id, code, payload);
    }

    public void onNavigationEvent(String event, String id, int code, Map<String, String> diagnostics) {
    }

    public void onStateChanged(NavigationState state) {
    }

    public void onStatusChanged(String status) {
        onStatusMessage(status);
    }

    public void onStatusMessage(String status) {
    }

    public void onRouteChanged(String routeId, ZallenoRoute route) {
        onRouteUpdated(routeId, route);
    }

    public void onRouteUpdated(String routeId, ZallenoRoute route) {
    }

    public void onLocationFailure(String code, String message) {
    }

    public void onLocationSample(ZallenoLocationSample sample, ZallenoRoute route) {
    }

    // ---- navigation controller ----

    /** Builds the controller once, with this service's listener. */
    public void ensureNavigation() {
        // The controller survives stopNavigation and is reused by later starts; only onDestroy
        // closes it and sets it to null.
        if (controller != null) return;
        NavigationController created = new NavigationController(this);
        eventListener = new NavigationEventListener(this);
        // The listener is attached before the controller is stored in the field, so no caller can
        // reach the controller without its listener.
        created.listener = eventListener;
        created.setLanguage(navLanguage);
        controller = created;
    }

    public void applyNavigationState() {
        applyNavigationState(navigationState);
    }

    public void applyNavigationState(NavigationState state) {
        // A null state is stored but not passed to onStateChanged.
        navigationState = state;
        if (state != null) onStateChanged(state);
    }

    // ---- commands ----

    /**
     * Starts guidance along route to destination from the start sample: the controller gets the
     * route and a route planner for reroutes, location intake and the 1 s progress tick begin.
     */
    public void startNavigation(String serviceUrl, String datasetId, ZallenoRoute route, ZallenoLatLng destination,
                                String destinationName, ZallenoLocationSample start, NavigationCallbacks callbacks) {
        ensureNavigation();
        // A running session is taken down first (timers, tracker, road source, wake lock) before
        // any field of the new session is set.
        if (running) stopNavigation(true);
        this.serviceUrl = serviceUrl;
        this.datasetId = datasetId;
        HttpClient client = new HttpClient(serviceUrl, datasetId, SdkUtils.obtainCachedClient(this, serviceUrl, datasetId), navLanguage);
        // The dataset version the route was planned with; offline reroutes read the graph of it.
        client.offlineData = client.identity.datasetVersion;
        apiClient = client;
        marker = new MarkerIcon(client);
        roadSource = new CachedTile(client);
        closureMonitor = new ClosureMonitor(client, eventListener);
        // Bumped before the RouteFetcher below is built, so the fetcher holds the new session's
        // number.
        sessionId++;
        activeStartMillis = SystemClock.elapsedRealtime();
        // For example, 1,000,000 ms gives "lfls": 21·36³ + 15·36² + 21·36 + 28.
        traceId = Long.toString(System.currentTimeMillis(), 36);
        rerouteState.label = traceId;
        failureBackoff.label = traceId;
        movementMonitor.label = traceId;
        this.destination = destination;
        this.destinationName = destinationName;
        // With no start sample the origin falls back to the first geometry point, so the route
        // must then have at least one point.
        origin = start != null ? start.getLocation() : route.getGeometry().get(0);
        corridorAnchor = destination;
        this.route = route;
        resultRoute = route;
        offlineRoute = null;
        usingOfflineRoute = false;
        progressSnapshot = null;
        // config and routeSnapshot are one object; both record the request at this moment with
        // wall-clock time and the current waypoint list.
        routeSnapshot = new RouteRequest(route, origin, destination, routePreference, waypoints, System.currentTimeMillis());
        routeSnapshot.setService(serviceUrl, datasetId, client.offlineData);
        config = routeSnapshot;
        NavigationController controller = this.controller;
        // Stops whatever the reused controller was doing before it gets the new route provider and
        // route.
        controller.stopNavigation();
        controller.setRouteProvider(new RouteFetcher(this, marker, sessionId, client, route, serviceUrl, datasetId));
        controller.setRoute(route, destination);
        if (start != null) {
            lastSample = lastLocation = start;
            // The start sample reaches the controller before startNavigation, so guidance can
            // begin from a known position.
            controller.updateLocation(start);
        }
        started = true;
        stopped = false;
        starting = true;
        running = true;
        navigating = true;
        // The status text that the notification shows while navigating.
        statusText = "正在导航";
        controller.startNavigation();
        applyNavigationState(new NavigationState(route));
        LocationTracker tracker = createLocationTracker();
        LocationRequest request = new LocationRequest();
        // The tracker asks for a fix every 1000 ms; fixes arrive through ServiceFixListener.
        request.setIntervalMs(1000L);
        tracker.updateOptions(request);
        tracker.callback = new ServiceFixListener(this);
        locationTracker = tracker;
        tracker.start();
        // Each remove-then-post pair makes sure that a restart leaves only one pending copy of
        // each task.
        handler.removeCallbacks(progressTask);
        handler.postDelayed(progressTask, 1000L);
        handler.removeCallbacks(startTimeoutTask);
        // The 30 s start timeout is cancelled by publishState once a progress snapshot exists.
        handler.postDelayed(startTimeoutTask, 30_000L);
        lastTickUptime = SystemClock.uptimeMillis();
        handler.removeCallbacks(runtimeTicker);
        // The runtime ticker first fires after 5 s, while the wake ticker runs once right away on
        // this thread.
        handler.postDelayed(runtimeTicker, 5_000L);
        handler.removeCallbacks(wakeTicker);
        wakeTicker.run();
        // Posts the route change to the hooks, publishes state and queues the offline downloads
        // for the new route.
        refreshRouteViews();
    }

    /** Starts the authorization loop for the navigation key. */
    public void startTracking(String serviceUrl, String datasetId, ZallenoRoute route, String destinationName, String navigationKey) {
        // Uses the apiClient of the latest startNavigation; if none has run yet, handleStart
        // returns early and sends nothing.
        authorization = new AuthToken(navigationKey, apiClient);
        // For example, server "srv" and dataset "d1" give the key "srv|d1"; the navigation key
        // becomes the owner id.
        routeCacheKey = storeKey = serviceUrl + "|" + datasetId;
        routeCacheOwner = storeId = navigationKey;
        authRequired = true;
        handleStart();
    }

    /** Sends one authorization check; AuthCheckCallback schedules the next. */
    public void handleStart() {
        // Sends nothing unless a session has started and not stopped and a client exists.
        if (!started || stopped || apiClient == null) return;
        authCheckPending = true;
        // Each check gets a new, higher id, which is handed to its callback.
        long id = ++authCheckId;
        apiClient.send(new InitRequest(apiClient, 1), new AuthCheckCallback(this, id, apiClient, false));
    }

    /** At the end of the authorization window: check again unless a check is in flight. */
    public void handleResume() {
        // Skips starting a check while one is already in flight, but publishes state either way.
        if (!authCheckPending) handleStart();
        publishState();
    }

    public boolean isAuthorized() {
        // Example: a key is required, no check is pending, the window ends at 10 000 ms, it is now
        // 12 000 ms and the route is online, so this returns false.
        return !authRequired || authCheckPending || SystemClock.elapsedRealtime() < authValidUntilElapsed || usingOfflineRoute;
    }

    public boolean hasUsableCachedRoute() {
        return route != null;
    }

    public void enterOfflineMode() {
        // Marks the route health as offline and checking, stamps the time, and sets the
        // online-check source to offline; usingOfflineRoute also makes isAuthorized return true.
        routeHealth.offline = true;
        routeHealth.state = routeHealth.status = app.navigation2.CueTimer.CHECKING;
        routeHealth.stateSince = SystemClock.elapsedRealtime();
        usingOfflineRoute = true;
        onlineCheck.source = app.navigation2.RouteSource.OFFLINE;
    }

    /** Replans from the last sample to the destination. */
    public void refreshRoute() {
        // Does nothing without a controller, an active session or at least one location sample.
        if (controller != null && navigating && lastSample != null) controller.retryClosure();
    }

    public void stopNavigation(String message) {
        // The message is stored first so that the notification posted during the stop shows it.
        statusText = message;
        stopNavigation(false);
    }

    /** Ends the session; keepState leaves the listeners' last progress in place. */
    public void stopNavigation(boolean keepState) {
        // Read before the flag is cleared, so state is published only when guidance was really
        // running.
        boolean wasNavigating = navigating;
        navigating = false;
        running = false;
        starting = false;
        stopped = true;
        cancelPendingWork();
        if (handler != null) {
            handler.removeCallbacks(progressTask);
            handler.removeCallbacks(stopRunnable);
            handler.removeCallbacks(authCheckTask);
            handler.removeCallbacks(authExpiryTask);
            handler.removeCallbacks(startTimeoutTask);
            handler.removeCallbacks(runtimeTicker);
            handler.removeCallbacks(wakeTicker);
        }
        // Checks the controller's own flag to avoid stopping a controller that is already idle.
        if (controller != null && controller.navigating) controller.stopNavigation();
        stopTracking();
        if (roadSource != null) roadSource.close();
        // Checks isHeld first, so calling stop twice does not release a lock that is not held.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (guidanceView != null) guidanceView.dismiss();
        // With keepState true the last snapshot stays, and currentProgress keeps returning it.
        if (!keepState) progressSnapshot = null;
        if (wasNavigating) publishState();
        // DETACH leaves the notification on screen after the service leaves the foreground.
        stopForegroundWork();
    }

    /** Stops location intake and the authorization loop. */
    public void stopTracking() {
        if (locationTracker != null) {
            locationTracker.destroy();
            locationTracker = null;
        }
        // Clears the in-flight flag so that a later handleResume sends a new check.
        authCheckPending = false;
        if (handler != null) {
            handler.removeCallbacks(authCheckTask);
            handler.removeCallbacks(authExpiryTask);
        }
    }

    public void finishNavigation(String message) {
        // endSession only halts the progress tick and the controller; location intake,
        // authorization and the tickers keep running.
        endSession("arrived");
        statusText = message;
        updateNotification();
    }

    public void endWithError(String code, String message) {
        reportError(code, message);
        statusText = message;
        // Stops with keepState true so screens keep the last progress next to the error message.
        stopNavigation(true);
        updateNotification();
    }

    /** Ends guidance for reason ("arrived", "stopped", ...) but keeps the last progress on show. */
    public void endSession(String reason) {
        navigating = false;
        starting = false;
        if (handler != null) handler.removeCallbacks(progressTask);
        if (controller != null && controller.navigating) controller.stopNavigation();
        // The reason string goes to onStatusChanged, which forwards it to onStatusMessage.
        onStatusChanged(reason);
        publishState();
    }

    public void reportError(String code, String message) {
        // Errors and warnings both end up in onLocationFailure; subclasses cannot tell them apart.
        onLocationFailure(code, message);
    }

    public void reportWarning(String code, String message) {
        onLocationFailure(code, message);
    }

    public void cancelPendingWork() {
        if (onlineCheckTask != null) onlineCheckTask.cancel(true);
        if (onlineCheckFuture != null) onlineCheckFuture.cancel(true);
        if (pendingCheck != null) pendingCheck.cancel(true);
        // Futures are cancelled with interrupt and then dropped, and each pending flag is reset,
        // so a new check can start afterwards.
        onlineCheckTask = onlineCheckFuture = pendingCheck = null;
        onlineCheck.checkPending = false;
        checkState.pending = false;
        routeHealth.checking = false;
        if (handler != null) {
            handler.removeCallbacks(retryTask);
            handler.removeCallbacks(movementTask);
        }
    }

    public void onBound() {
        publishState();
    }

    public void retryRouteCheck() {
        routeHealth.checking = false;
        // Unlike scheduleRecheck, sets the last check to -30 000 ms instead of now and leaves
        // recheckRequired as it was.
        routeHealth.lastCheckAt = -30_000L;
    }

    public void scheduleRecheck() {
        routeHealth.checking = false;
        routeHealth.lastCheckAt = SystemClock.elapsedRealtime();
        routeHealth.recheckRequired = true;
    }

    public void publishOfflineState(OfflineRouteCache cache, ZallenoRoute route, int index, boolean done) {
        // Compares by identity, so a finished download for a route that has since been replaced
        // posts nothing.
        if (done && route == this.route) mainHandler.post(new NavigationTimerTask(this, index, 0));
    }

    public void forwardRequestEvent(String event, String fallback, int code, String messageKey, GeoPoint fix, Double distanceMeters, Map detail) {
        // The arguments pass through unchanged to onEventReported.
        onEventReported(event, fallback, code, messageKey, fix, distanceMeters, detail);
    }

    // ---- location ----

    public void onLocationAvailable() {
        // Clearing this lets statusMessage fall back to statusText.
        locationErrorMessage = null;
    }

    public void checkProgress(ZallenoLocationSample sample, ZallenoRoute route) {
        // Stores the sample as the last location before any hook sees it.
        lastLocation = sample;
        onLocationSample(sample, route);
    }

    // ---- state for the UI ----

    public boolean isNavigating() {
        return navigating;
    }

    public boolean hasActiveRoute() {
        return route != null;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        // With no ConnectivityManager, or with no capabilities for the active network, the network
        // counts as available.
        if (connectivity == null) return true;
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        return capabilities == null || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** The latest progress, or the whole route from its start while none has arrived. */
    public ZallenoNavigationProgress currentProgress() {
        // Example: for a 5 000 m, 600 s route with no snapshot yet, this returns the first point,
        // 5 000 m remaining, 600 s and the waiting text.
        if (progressSnapshot != null) return progressSnapshot.progress;
        ZallenoRoute route = this.route;
        if (route == null) return new ZallenoNavigationProgress(origin, 0.0, 0L, statusText, 0.0, false);
        return new ZallenoNavigationProgress(route.getGeometry().get(0), route.getDistanceMeters(), route.getDurationSeconds(),
                "等待定位", route.getDistanceMeters(), false);
    }

    public void updateProgress() {
        // Only asks the controller to schedule an update; the result comes back through the
        // controller's listener.
        if (controller != null && navigating) controller.scheduleProgressUpdate();
    }

    /** Hands the latest progress to the bound screens and the notification. */
    public void publishState() {
        // The first snapshot ends the starting phase and cancels the 30 s start timeout.
        if (progressSnapshot != null) {
            starting = false;
            if (handler != null) handler.removeCallbacks(startTimeoutTask);
        }
        for (ActivityHolder holder : new ArrayList<>(listeners)) {
            // Only resumed screens are redrawn; a paused screen picks up the state when it next
            // refreshes.
            if (holder.activity.resumed) holder.activity.refreshNavigationUi();
        }
        updateNotification();
    }

    public void refreshOverlay() {
        // Dismisses the overlay only once guidance has stopped; it does nothing while navigating.
        if (guidanceView != null && !navigating) guidanceView.dismiss();
    }

    public void refreshRouteViews() {
        // Counts every route change, starting with each start.
        routeChangeId++;
        // Handed to the hooks from the handler, as after a start: DeliveryNavigationService.startTask
        // creates its journey recorder only once startNavigation has returned.
        String id = traceId;
        // Captured now, so the posted hook receives this change's id and route even if another
        // start runs before the post.
        ZallenoRoute changed = route;
        handler.post(() -> onRouteChanged(id, changed));
        publishState();
        prepareOfflineRoute();
    }

    /** Downloads the routing graph and the corridor maps around the route for offline reroutes. */
    public void prepareOfflineRoute() {
        RouteRequest snapshot = routeSnapshot;
        if (snapshot == null || route == null) return;
        // Fills in the server details when the snapshot has none, using the current client's
        // offline dataset version.
        if (snapshot.server == null) snapshot.setService(serviceUrl, datasetId, apiClient.offlineData);
        // Clears suppression on both controllers so that this explicit request downloads both data
        // sets.
        failureBackoff.suppressed = movementMonitor.suppressed = false;
        executor.execute(new PendingTask(this, snapshot, failureBackoff.expectedCode));
        // Queued after the graph task on the single worker thread, so the corridor maps start only
        // after the graph download is done.
        executor.execute(new VoiceTask(this, snapshot, route, movementMonitor.expectedCode));
    }

    public String statusMessage() {
        // A location error replaces the status only while navigating.
        if (locationErrorMessage != null && navigating) return locationErrorMessage;
        return statusText;
    }

    public void showStatus(String message) {
        statusText = message;
        updateNotification();
    }

    public void saveNavigationState() {
        // Stamps the save time even when there is no route to save.
        lastSavedAt = SystemClock.elapsedRealtime();
        if (route == null) return;
        RouteRequest snapshot = routeSnapshot;
        // Runs on the single worker thread, after any queued downloads.
        if (snapshot != null) executor.execute(new app.map.MultiTaskRunnable(2, this, snapshot, true));
    }

    // ---- foreground and notification ----

    public Notification buildNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Notification channels exist only from API 26, so older versions build the notification
        // without one.
        if (Build.VERSION.SDK_INT >= 26 && manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
            // Low importance makes the channel's notifications make no sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "导航", NotificationManager.IMPORTANCE_LOW));
        }
        // This can be null when the package has no launcher activity; the notification then has no
        // tap action.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        Notification.Builder builder = (Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this))
                .setSmallIcon(android.R.drawable.ic_menu_directions)
                .setContentTitle(destinationName == null ? "导航" : destinationName)
                .setContentText(statusMessage())
                .setOngoing(navigating)
                .setOnlyAlertOnce(true);
        if (launch != null) {
            // An immutable PendingIntent is required on newer Android versions.
            builder.setContentIntent(android.app.PendingIntent.getActivity(this, 0, launch, android.app.PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    public void updateNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Posts while navigating or after any start, which updates the same id that
        // startForeground uses.
        if (manager != null && (navigating || started)) manager.notify(NOTIFICATION_ID, buildNotification());
    }

    public void updateForegroundState() {
        if (navigating) promoteToForeground();
        else stopForegroundWork();
    }

    public void promoteToForeground() {
        // Refuses to enter the foreground without an active session.
        if (!navigating) return;
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    public void stopForegroundWork() {
        // Leaves the foreground state but keeps the last notification visible.
        stopForeground(Service.STOP_FOREGROUND_DETACH);
    }
}
