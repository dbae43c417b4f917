/*
 * Runs one of many small jobs, picked by the integer kind, with target cast to the object type
 * that job expects; a kind paired with the wrong target type fails with ClassCastException, and
 * every kind above 24 or below 0 goes to the default branch. The jobs cover subscribing to
 * location providers, draining single-slot executors, recycling bitmaps, dispatching lifecycle
 * events, finalising track files, loading and merging map viewport data, switching the delivery
 * phase, recreating an activity, loading a font, and applying a navigation progress result.
 * Several jobs take a pending value out of a slot under the owner's monitor, run it outside the
 * lock, and then re-post or loop so that a value stored meanwhile is not lost.
 */
package app.location;

import app.map.ImageBatch;
import app.map.ImageBatchTask;
import app.map.MapContainerView;
import app.map.MapLoadListener;
import app.map.PlaceMarkerPreparer;
import app.map.VersionedExecutor;
import app.maps.support.ApiException;
import app.maps.support.ApiRequest;
import app.maps.support.SdkUtils;
import app.mapdata.OfflineRoadCache;
import app.mapdata.PendingResult;
import app.mapdata.ViewportLoadCallback;
import app.mapdata.ViewportLoader;
import app.navigation.NavigationController;
import app.navigation.ProgressSnapshot;
import app.navigation.RouteResult;
import app.navigation.SerialExecutor;
import app.navigation2.HostReopener;
import app.navigation2.NavigationEventListener;
import app.navigation2.NetworkMonitor;
import app.routing.RouteEngine;
import app.tracking.DispatchAdapter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Log;

import androidx.lifecycle.F_2;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.internal.ExtensionFilter;
import cn.zalleno.mapsdk.internal.NavigationState;
import cn.zalleno.mapsdk.internal.NavigationTrackRecorder;
import cn.zalleno.mapsdk.internal.RoadRecordingService;
import cn.zalleno.mapsdk.internal.RouteUtils;
import cn.zalleno.mapsdk.internal.SolarTimes;
import cn.zalleno.mapsdk.internal.VoiceGuide;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;
import cn.zalleno.runnerdemo.RunnerApp;

import fonts.FontEntry;

import app.localization.LanguageCodes;

import pool.ObjectPool;
import pool.PoolHolder;

import progress.ProgressTracker;

import recreate.ActivityRestarter;
import recreate.RecreationCallbacks;
import recreate.RecreationStep;

import sensors.HeadingSensor;

import app.tiles.TileMerger;
import cn.zalleno.mapsdk.internal.MarkerOptions2;

import tracing.TraceHelper;

import typeface.TypefaceFactory;

import ui.DeferredAction;

import util.CoordinateConverter;
import util.ThemeHelper;

import app.delivery.ui.OfflineSaveTask;

import java.util.Objects;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.maps.MapView;

public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch in run; it is fixed at construction and never changes, so one instance
     * always does the same job.
     */
    public final int kind;
    /**
     * The object the job acts on, typed as Object and cast in run according to kind.
     */
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Builds a kind-0 job over the observer array; only the array is stored in target.
     */
    public DispatchRunnable(LocationObserver[] tasks, LocationFix fix, LocationUsage consumer, long timestamp) {
        this.kind = 0;
        this.target = tasks;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                LocationObserver[] items = (LocationObserver[]) target;
                if (items.length > 0) {
                    LocationObserver task = items[0];
                    throw null;
                }
                return;
            case 1:
                PlatformListener owner = (PlatformListener) target;
                // A listener that has been replaced since this job was posted is stale, so it
                // neither subscribes nor delivers anything.
                if (owner.source.activeListener != owner) {
                    return;
                }
                // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held;
                // holding either fine or coarse is enough to go on.
                boolean fine = owner.source.context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0;
                boolean coarse = owner.source.context.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == 0;
                long interval = owner.request.intervalMs;
                int level = LocationConstants.DEFAULT_STATE;
                LocationFix initial;
                // Error codes used in this branch: 1 for missing permission, 2 for no usable
                // service or provider, 4 for an unexpected subscription failure. The fallback fix
                // in initial is delivered only when the provider loop could not run or threw; a
                // normal run returns earlier.
                if (!fine && !coarse) {
                    initial = LocationFix.error(1, "Location permission not granted");
                } else if (owner.source.locationManager == null) {
                    initial = LocationFix.error(2, "Location service unavailable");
                } else {
                    LocationManager manager = owner.source.locationManager;
                    LocationFix lastFix = null;
                    try {
                        List<String> available = manager.getAllProviders();
                        // Candidate providers come from the request and the two permission flags;
                        // each one is used only if the platform lists it in getAllProviders.
                        ArrayList candidates = CoordinateConverter.providersFor(owner.request, fine, coarse);
                        Objects.toString(available);
                        Iterator iterator = candidates.iterator();
                        while (iterator.hasNext()) {
                            String provider = (String) iterator.next();
                            // Checked again on each pass because registering with one provider can
                            // take time, and the listener may be replaced in the meantime.
                            if (owner.source.activeListener != owner) {
                                return;
                            }
                            if (!available.contains(provider)) {
                                continue;
                            }
                            try {
                                // Updates arrive on the owner's own thread looper; the minimum
                                // distance of 0 means only the request interval throttles them.
                                owner.source.locationManager.requestLocationUpdates(provider, owner.request.intervalMs, 0.0F,
                                        owner, owner.thread.getLooper());
                                owner.seenProviders.add(provider);
                                owner.source.locationManager.isProviderEnabled(provider);
                                int providerLevel = LocationConstants.DEFAULT_STATE;
                                LocationRequest request = owner.request;
                                // A cached fix is considered only when the request asks for it, is
                                // not a single-update request, and this provider is enabled.
                                if (request.useLastLocation && !request.singleUpdate
                                        && owner.source.locationManager.isProviderEnabled(provider)) {
                                    // Consider the cached fix only if it is fresh and accurate enough.
                                    try {
                                        LocationFix lastSample = PlatformSource.fromLocation(
                                                owner.source.locationManager.getLastKnownLocation(provider));
                                        long now = System.currentTimeMillis();
                                        LocationRequest limits = owner.request;
                                        // The stricter of the two age limits applies: with
                                        // maxAgeMs 30000 and maxCacheAgeMs 10000, a fix 12 s old
                                        // is skipped. A limit of 0 or less turns the cached fix
                                        // off, and a negative age, meaning a timestamp in the
                                        // future, is also rejected.
                                        long freshnessLimit = Math.min(limits.maxAgeMs, limits.maxCacheAgeMs);
                                        float accuracyLimit = owner.request.accuracyMeters;
                                        if (lastSample.errorCode == 0 && freshnessLimit > 0
                                                && now - lastSample.timeMillis >= 0 && now - lastSample.timeMillis <= freshnessLimit) {
                                            // This continue and the ones below move on to the next
                                            // provider; the registration already made for this
                                            // provider stays in place.
                                            if (lastSample.accuracy <= 0) {
                                                continue;
                                            }
                                            // A NaN or infinite accuracy limit is replaced by
                                            // 2000, so a cached fix still has to meet a finite
                                            // bound.
                                            if (Float.isInfinite(accuracyLimit) || Float.isNaN(accuracyLimit)) {
                                                accuracyLimit = 2000.0F;
                                            }
                                            if (lastSample.accuracy > accuracyLimit) {
                                                continue;
                                            }
                                            // A fix more than 1000 ms newer wins, and one more
                                            // than 1000 ms older loses. Within that window the
                                            // lower accuracy value wins, with ties going to the
                                            // newer fix. Example: kept fix at 10000 ms with
                                            // accuracy 15, sample at 10500 ms with accuracy 10
                                            // gives timeDiff 500 and accDiff -5, so the sample
                                            // replaces it.
                                            boolean better = false;
                                            if (lastFix == null) {
                                                better = true;
                                            } else {
                                                long timeDiff = lastSample.timeMillis - lastFix.timeMillis;
                                                if (timeDiff > 1000) {
                                                    better = true;
                                                } else if (timeDiff < -1000) {
                                                    continue;
                                                } else {
                                                    float accDiff = lastSample.accuracy - lastFix.accuracy;
                                                    if (accDiff < 0 || (accDiff == 0 && timeDiff > 0)) {
                                                        better = true;
                                                    }
                                                }
                                            }
                                            if (better) {
                                                lastFix = lastSample;
                                            }
                                        }
                                    } catch (IllegalArgumentException ignored) {
                                    }
                                }
                            } catch (RuntimeException failure) {
                                failure.getMessage();
                                int logLevel = LocationConstants.DEFAULT_STATE;
                                Log.w("ZallenoLocation", "Subscription failed: " + provider, failure);
                            }
                        }
                        // The best cached fix across all providers is delivered once, after every
                        // candidate has been tried.
                        if (lastFix != null) {
                            owner.deliver(lastFix);
                        }
                        // The error is delivered even after a cached fix has been delivered,
                        // whenever hasEnabledProvider reports none.
                        if (!owner.hasEnabledProvider()) {
                            owner.deliver(LocationFix.error(2, "Location providers disabled or unavailable"));
                        }
                        return;
                    } catch (SecurityException security) {
                        initial = LocationFix.error(1, "Location permission not granted");
                    } catch (RuntimeException runtime) {
                        initial = LocationFix.error(4, "Location subscription failed");
                    }
                }
                owner.deliver(initial);
                break;
            case 2:
                VersionedExecutor owner1 = (VersionedExecutor) target;
                OfflineSaveTask action;
                // The pending action is taken and its slot cleared under the owner's lock, so a
                // request stored after this point waits for the next round instead of being
                // overwritten here.
                synchronized (owner1) {
                    action = owner1.request;
                    owner1.request = null;
                    if (action == null) {
                        owner1.started = false;
                        return;
                    }
                }
                try {
                    // The action runs outside the lock, so new requests can be stored while it
                    // executes.
                    action.run();
                } finally {
                    // If a request arrived during the run, a new kind-2 job is posted instead of
                    // looping here; otherwise started is cleared under the same lock that guards
                    // request.
                    synchronized (owner1) {
                        if (owner1.request == null) {
                            owner1.started = false;
                        } else {
                            owner1.executor.execute(new DispatchRunnable(2, owner1));
                        }
                    }
                }
                return;
            case 3:
                PlaceMarkerPreparer owner2 = (PlaceMarkerPreparer) target;
                // The scheduled flag is cleared before the pending source runs, so the source can
                // schedule again during its own run.
                owner2.scheduled = false;
                if (!owner2.disabled) {
                    ImageBatchTask source = owner2.pendingSource;
                    if (source != null) {
                        source.run();
                    }
                }
                break;
            case 4:
                ImageBatch parent = (ImageBatch) target;
                // Each bitmap not yet recycled is recycled; the map itself is left as it is,
                // holding the recycled bitmaps.
                for (Bitmap bitmap : (Collection<Bitmap>) parent.bitmaps.values()) {
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
                return;
            case 5:
                androidx.activity.l_2 owner3 = (androidx.activity.l_2) target;
                owner3.invalidateOptionsMenu();
                return;
            case 6:
                androidx.activity.k_2 owner4 = (androidx.activity.k_2) target;
                Runnable action1 = owner4.b;
                if (action1 != null) {
                    action1.run();
                    owner4.b = null;
                    return;
                }
                return;
            case 7:
                DeferredAction owner5 = (DeferredAction) target;
                DeferredAction.dispatch(owner5);
                return;
            case 8:
                completeFontLoad();
                return;
            case 9:
                F_2 owner7 = (F_2) target;
                // The ON_PAUSE branch sets c before the ON_STOP check, so ON_STOP is dispatched
                // only once both a and b are 0, or when c was already set by an earlier run.
                if (owner7.b == 0) {
                    owner7.c = true;
                    owner7.f.e(androidx.lifecycle.n.ON_PAUSE);
                }
                if (owner7.a == 0 && owner7.c) {
                    owner7.f.e(androidx.lifecycle.n.ON_STOP);
                    owner7.d = true;
                    return;
                }
                return;
            case 10:
                drainTasks();
                return;
            case 11:
                processLocationUpdate();
                return;
            case 12:
                NavigationTrackRecorder owner9 = (NavigationTrackRecorder) target;
                File trackDir = owner9.trackDir;
                // mkdirs makes sure the directory exists; listFiles can still return null on an
                // I/O error, so that case is checked.
                trackDir.mkdirs();
                File[] files = trackDir.listFiles(new ExtensionFilter(1));
                if (files != null) {
                    for (File file : files) {
                        // Files still being written are listed in activeFilePaths and are skipped;
                        // every other matching file is finalised with the reason "interrupted".
                        if (!NavigationTrackRecorder.activeFilePaths.contains(file.getAbsolutePath())) {
                            try {
                                NavigationTrackRecorder.finalizeTrack(file, "interrupted");
                            } catch (Exception e3) {
                                // A failure on one file is logged, and the loop goes on with the
                                // rest.
                                Log.w("NavigationTrack", "\u4fdd\u7559\u672a\u5b8c\u6210\u8f68\u8ff9", e3);
                            }
                        }
                    }
                }
                // The upload starts after the scan, whether or not any file was finalised.
                NavigationTrackRecorder.startUpload(owner9.context);
                return;
            case 13:
                AudioTrack owner10 = (AudioTrack) target;
                // stop and release each have their own try, so a stop that throws, for example on
                // a track that was never started, does not prevent release.
                try {
                    owner10.stop();
                } catch (RuntimeException e4) {
                }
                try {
                    owner10.release();
                } catch (RuntimeException e5) {
                }
                break;
            case 14:
                RoadRecordingService owner11 = (RoadRecordingService) target;
                // A destroyed service is left untouched, so its notification is not updated after
                // teardown.
                if (owner11.destroyed) {
                    return;
                }
                owner11.statusDetail = LanguageCodes.translate(owner11.language, "\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u7559\u5728\u9875\u9762\u91cd\u8bd5");
                owner11.updateNotification();
                return;
            case 15:
                NavigationEventListener owner12 = (NavigationEventListener) target;
                owner12.getClass();
                NavigationForegroundService current = NavigationForegroundService.instance;
                owner12.service.stopForegroundWork();
                return;
            case 16:
                HostReopener owner13 = (HostReopener) target;
                Context context = owner13.context;
                // getLaunchIntentForPackage can return null when the package has no launcher
                // activity; in that case nothing is started.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (intent != null) {
                    // NEW_TASK is needed when starting an activity from a non-activity context;
                    // CLEAR_TOP with SINGLE_TOP brings an existing instance to the front instead
                    // of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
                if (intent == null) {
                    return;
                }
                try {
                    owner13.context.startActivity(intent);
                    return;
                } catch (RuntimeException e6) {
                    Log.w("ZallenoNavigation", "Could not reopen navigation host", e6);
                    return;
                }
            case 17:
                ((ApiRequest) target).execute();
                return;
            case 18:
                RouteEngine owner15 = (RouteEngine) target;
                // The directory is kept in the engine's state field; each file that matches filter
                // 7 is deleted, and the results of delete are not checked.
                File[] files2 = ((File) owner15.state).listFiles(new ExtensionFilter(7));
                if (files2 != null) {
                    int length = files2.length;
                    int i = 0;
                    while (true) {
                        if (i >= length) {
                            return;
                        }
                        files2[i].delete();
                        i++;
                    }
                } else {
                    return;
                }
            case 19:
                ViewportLoader owner16 = (ViewportLoader) target;
                // Long.MAX_VALUE marks that no load is scheduled any more, now that this scheduled
                // job is running.
                owner16.scheduledAt = Long.MAX_VALUE;
                // A load runs only while the loader is started, not closed, and has a pending
                // bounding box.
                if (owner16.started && !owner16.closed && owner16.pendingBbox != null) {
                    // During a backoff period the load is rescheduled through scheduleLoad(0)
                    // instead of sending a request.
                    if (SystemClock.uptimeMillis() < owner16.backoffUntil) {
                        owner16.scheduleLoad(0);
                        return;
                    }
                    // The generation is raised before earlier requests are cancelled, so callbacks
                    // from those requests fail isCurrent and are ignored.
                    long generation = owner16.generation + 1;
                    owner16.generation = generation;
                    owner16.cancelRequests();
                    // The pending box is cloned, so a later change to pendingBbox does not alter
                    // the box that this request and its callback use.
                    double[] bbox = owner16.pendingBbox.clone();
                    int previousZoom = owner16.zoomOfLastRequest;
                    int zoom = owner16.lastZoom;
                    owner16.previousBbox = bbox;
                    owner16.zoomOfPrevious = previousZoom;
                    MapLoadListener callback = ((MapContainerView) owner16.listener.target).mapLoadListener;
                    if (owner16.isCurrent(generation)) {
                        try {
                            // The new generation, the box and both zoom levels are bound into the
                            // callback, so it can tell whether its answer is still the latest.
                            owner16.regionRequest = owner16.client.send(
                                    new DispatchAdapter(13, owner16),
                                    new ViewportLoadCallback(owner16, generation, bbox, previousZoom, zoom));
                            return;
                        } catch (IllegalStateException e7) {
                            // A client that refuses the send is reported as error 2005 CLIENT_BUSY
                            // and not retried here.
                            owner16.onError(new ApiException(2005, "CLIENT_BUSY", e7.getMessage(), ""));
                            return;
                        }
                    }
                    return;
                }
                return;
            case 20:
                NetworkMonitor owner17 = (NetworkMonitor) target;
                ViewportLoader owner18 = (ViewportLoader) owner17.target;
                // Callbacks from a stopped or closed loader, or from a network callback that has
                // since been replaced, are ignored.
                if (!owner18.started || owner18.closed || owner18.networkCallback != owner17) {
                    return;
                }
                if (!owner18.refreshNetwork()) {
                    return;
                }
                OfflineRoadCache loader = owner18.regionLoader;
                // With a region loader, the per-tile backoff is cleared and tiles are requested
                // again at once, since connectivity has returned.
                if (loader != null) {
                    loader.backoffUntil.clear();
                    loader.requestTiles();
                    return;
                }
                // Without a region loader, only a loader whose last load failed reloads: the
                // failure count is reset and a load is scheduled 300 ms later.
                if (owner18.failed) {
                    owner18.failureCount = 0;
                    owner18.scheduleLoad(300);
                    return;
                }
                return;
            case 21:
                PendingResult owner19 = (PendingResult) target;
                // loadStatus is cleared first, so the flag is reset even when the result turns out
                // to be stale below.
                owner19.loadStatus = false;
                long requestId = owner19.requestId;
                ViewportLoader owner20 = owner19.loader;
                // A result from an older generation, or one already marked complete, is dropped.
                if (!owner20.isCurrent(requestId) || owner19.complete) {
                    return;
                }
                if (owner19.response == null) {
                    return;
                }
                LinkedHashMap entries = owner19.featureParts;
                if (entries.isEmpty()) {
                    return;
                }
                try {
                    // The parts are merged in insertion order, since featureParts is a
                    // LinkedHashMap; the road list is then copied from the response.
                    JSONObject features = new MarkerOptions2(9).merge(new ArrayList(entries.values()), true, -1L);
                    features.put("roads", owner19.response.getJSONArray("roads"));
                    // The merged features are folded into the previous response within this
                    // result's box, and become the new lastResponse before the view is updated.
                    JSONObject merged = TileMerger.mergeInto(owner20.lastResponse, features, owner19.bbox);
                    owner20.lastResponse = merged;
                    ((MapContainerView) owner20.listener.target).applyFilter(merged, false);
                    return;
                } catch (JSONException e8) {
                    // getJSONArray throws JSONException when "roads" is missing or is not an
                    // array; this is reported as error 2005 INVALID_RESPONSE.
                    owner20.onError(new ApiException(2005, "INVALID_RESPONSE", e8.getMessage(), ""));
                    return;
                }
            case 22:
                RunnerApp owner21 = (RunnerApp) target;
                // The switch happens only from the pickup phase of an open, uncompleted session,
                // so running it again does nothing.
                if (owner21.session == null || owner21.completed || !"pickup".equals(owner21.phase)) {
                    return;
                }
                owner21.phase = "delivery";
                // The new phase is saved with apply, which writes to disk in the background.
                owner21.prefs.edit().putString("phase", owner21.phase).apply();
                // The payload status follows the tracking flag: "running" while tracking,
                // otherwise "paused".
                owner21.updatePendingPayload(owner21.tracking ? "running" : "paused");
                owner21.statusMessage = "\u5df2\u53d6\u8d27\uff0c\u5bfc\u822a\u76ee\u6807\u5207\u6362\u4e3a\u9001\u8d27\u70b9\u3002";
                owner21.notifyStateChanged();
                return;
            case 23:
                MapView owner22 = (MapView) target;
                MapView.a(owner22);
                return;
            case 24:
                Activity owner23 = (Activity) target;
                // An activity that is already finishing is not recreated.
                if (owner23.isFinishing()) {
                    return;
                }
                int sdk = Build.VERSION.SDK_INT;
                // From API 28 the platform recreate is used directly.
                if (sdk >= 28) {
                    Class cls = ActivityRestarter.activityThreadClass;
                    owner23.recreate();
                    return;
                }
                Class threadClass = ActivityRestarter.activityThreadClass;
                // On API 26 and 27 the reflective relaunch method is required; every level below
                // 28 needs one of the two stop methods, otherwise the code falls back to recreate.
                boolean relaunchApi = sdk == 26 || sdk == 27;
                Method relaunch = ActivityRestarter.requestRelaunchMethod;
                if ((!relaunchApi || relaunch != null)
                        && (ActivityRestarter.performStopMethod != null || ActivityRestarter.performStopLegacyMethod != null)) {
                    try {
                        Object token = ActivityRestarter.tokenField.get(owner23);
                        if (token != null) {
                            Object mainThread = ActivityRestarter.mainThreadField.get(owner23);
                            if (mainThread != null) {
                                Application app = owner23.getApplication();
                                // The lifecycle callbacks are registered and a first step is
                                // posted before the relaunch; the finally block posts a second
                                // step even if invoke throws.
                                RecreationCallbacks callbacks = new RecreationCallbacks(owner23);
                                app.registerActivityLifecycleCallbacks(callbacks);
                                Handler handler = ActivityRestarter.mainHandler;
                                handler.post(new RecreationStep(callbacks, 0, token));
                                try {
                                    if (relaunchApi) {
                                        // The reflective call passes the main-thread object and
                                        // token followed by seven fixed arguments.
                                        relaunch.invoke(mainThread, token, null, null, 0, false, null, null, false, false);
                                    } else {
                                        owner23.recreate();
                                    }
                                } finally {
                                    handler.post(new RecreationStep(1, app, callbacks, false));
                                }
                                return;
                            }
                        }
                    } catch (Throwable th) {
                    }
                }
                owner23.recreate();
                return;
            default:
                PoolHolder owner6 = (PoolHolder) target;
                // Only dereferences target, so a null target throws NullPointerException.
                owner6.getClass();
                return;
        }
    }

    /**
     * Builds a typeface and its metadata from the font entry returned by c(), then reports either
     * the result or the failure to the listener held in h. a() is called after either outcome.
     */
    private final void completeFontLoad() {
        androidx.emoji2.text.r_2 owner6 = (androidx.emoji2.text.r_2) target;
        // With no listener set, the job returns before fetching anything.
        synchronized (owner6.d) {
            if (owner6.h == null) {
                return;
            }
        }
        try {
            FontEntry result = owner6.c();
            int code = result.resultCode;
            if (code == 2) {
                synchronized (owner6.d) {
                }
            }
            // Any non-zero result code ends up in the catch below as onError.
            if (code != 0) {
                throw new RuntimeException("fetchFonts result is not OK. (" + code + ")");
            }
            Typeface typeface;
            HeadingSensor repo;
            try {
                int traceCookie = TraceHelper.marker;
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                ObjectPool pool = owner6.c;
                Context context = owner6.a;
                pool.getClass();
                // Both the typeface and the memory-mapped font file are required; if either is
                // null, the RuntimeException reaches the outer catch and is reported through
                // onError.
                typeface = TypefaceFactory.shared.create(context, new FontEntry[]{result}, 0);
                MappedByteBuffer buffer = SdkUtils.mmap(owner6.a, result.uri);
                if (buffer == null || typeface == null) {
                    throw new RuntimeException("Unable to open file.");
                }
                // The trace sections are nested and each is ended in a finally block, so they stay
                // balanced even when creation throws.
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create");
                    repo = new HeadingSensor(typeface, ThemeHelper.parseMetadata(buffer));
                } finally {
                    int traceCookie2 = TraceHelper.marker;
                    Trace.endSection();
                }
            } finally {
                int traceCookie3 = TraceHelper.marker;
                Trace.endSection();
            }
            // The listener is read again under the lock because it may have been cleared while the
            // font was loading; a cleared listener is not notified.
            synchronized (owner6.d) {
                SdkUtils listener = owner6.h;
                if (listener != null) {
                    listener.onLoaded(repo);
                }
            }
            owner6.a();
        } catch (Throwable t) {
            synchronized (owner6.d) {
                SdkUtils listener2 = owner6.h;
                if (listener2 != null) {
                    listener2.onError(t);
                }
            }
            owner6.a();
        }
    }

    private final void drainTasks() {
        SerialExecutor owner = (SerialExecutor) target;
        // Runs queued tasks one by one until the slot is empty or the executor is shut down.
        while (true) {
            Runnable r;
            // Taking and clearing next happens under the owner's lock, and running is cleared
            // under that same lock, so a task stored before the check is not lost.
            synchronized (owner) {
                r = owner.next;
                owner.next = null;
                if (owner.shutdown || r == null) {
                    owner.running = false;
                    return;
                }
            }
            try {
                r.run();
            } catch (RuntimeException t) {
            }
        }
    }

    /**
     * Applies the latest route result: it updates the off-route tracker, detects steady on-route
     * progress while planning, speaks the route introduction when the version changes, and reports
     * progress.
     */
    private final void processLocationUpdate() {
        NavigationController navigationController = (NavigationController) target;

        RouteResult result;
        // The pending result is taken and the flag cleared under the lock, so a result published
        // later is kept for the next run.
        synchronized (navigationController.lock) {
            result = navigationController.pendingResult;
            navigationController.pendingResult = null;
            navigationController.hasPending = false;
        }
        if (result == null) {
            return;
        }
        if (navigationController.destroyed || !navigationController.navigating) {
            return;
        }
        // A result computed for an earlier navigation version is dropped.
        if (result.version != navigationController.navigationVersion) {
            return;
        }

        navigationController.lastRouteResult = result;
        // Smoothed progress is evaluated at the time elapsed since the result started, measured on
        // the elapsed-realtime clock.
        ProgressSnapshot smooth = result.tracker.progressAt(SystemClock.elapsedRealtime() - result.startedAtMillis);

        if (result.hasFix && result.sample != null) {
            ZallenoLatLng smoothedRawPoint = result.sample.getLocation();

            ProgressTracker tracker = navigationController.progress;
            boolean offRoute = smooth.progress.isOffRoute();

            long t = smooth.point.timeMillis;
            boolean ok = smooth.valid
                    && smooth.point.hasFix
                    && smooth.point.speedAccuracy <= 2.5
                    && smooth.point.hasBearing;

            double lat = smoothedRawPoint.getLatitude();
            double lon = smoothedRawPoint.getLongitude();
            double speed = smooth.point.speed;
            double bearing = smooth.point.bearing;
            double accuracyMeters = smooth.point.accuracy;

            // Only samples newer than the last one processed are used; older or repeated
            // timestamps leave the tracker unchanged.
            if (t > tracker.lastTimeMs) {
                // A usable sample needs accuracy in (0, 20], a finite non-negative speed, and a
                // bearing in [0, 360); any other sample resets the tracker.
                boolean valid = ok
                        && !Double.isInfinite(accuracyMeters)
                        && !Double.isNaN(accuracyMeters)
                        && accuracyMeters > 0
                        && accuracyMeters <= 20.0
                        && !Double.isInfinite(speed)
                        && !Double.isNaN(speed)
                        && speed >= 0
                        && !Double.isInfinite(bearing)
                        && !Double.isNaN(bearing)
                        && bearing >= 0
                        && bearing < 360.0;

                if (!valid) {
                    tracker.reset();
                } else {
                    update:
                    {
                        if (!offRoute) {
                            if (tracker.onRouteSince < 0) tracker.onRouteSince = t;
                            // Ten seconds on route ends a run. Example: onRouteSince 5000 and t
                            // 15000 give 10000, so the tracker resets and this point is not
                            // recorded.
                            if (t - tracker.onRouteSince >= 10000) {
                                tracker.reset();
                                break update;
                            }
                        } else {
                            tracker.onRouteSince = -1;
                            if (tracker.offRouteSince < 0) tracker.offRouteSince = t;
                        }

                        // Haversine distance in metres from the previous accepted point.
                        double dist = 0;
                        if (tracker.lastTimeMs >= 0) {
                            // Multiplying by 0.017453292519943295 converts degrees to radians.
                            double dLat = (lat - tracker.lastLat) * 0.017453292519943295;
                            double dLon = (lon - tracker.lastLon) * 0.017453292519943295;
                            double a = Math.pow(Math.sin(dLat / 2), 2)
                                    + Math.cos(tracker.lastLat * 0.017453292519943295)
                                    * Math.cos(lat * 0.017453292519943295)
                                    * Math.pow(Math.sin(dLon / 2), 2);
                            // Rounding can push a slightly above 1; clamping keeps asin from
                            // returning NaN.
                            a = Math.min(1.0, a);
                            dist = 2 * 6371000 * Math.asin(Math.sqrt(a));
                        }

                        // Elapsed time in seconds since the previous accepted point; it is 0 for
                        // the first point.
                        double dt = tracker.lastTimeMs < 0 ? 0 : (t - tracker.lastTimeMs) / 1000.0;

                        boolean legExpected = tracker.lastTimeMs >= 0 && dt > 0 && dt <= 4.0;
                        // A step is plausible when it follows within 4 s, speed is at least 3.0
                        // and at least 70% of the last speed, heading turns at most 35 degrees,
                        // and distance fits the window. Example: bearing 10 after 350 gives ((-340
                        // % 360) + 540) % 360 - 180 = 20. With speeds 5 and 6, dt 2 and accuracy
                        // 10, distance must lie between max(2, 3) = 3 and max(20, 6*2*1.8 + 10) =
                        // 31.6.
                        boolean plausible = legExpected
                                && speed >= 3.0
                                && speed >= tracker.lastSpeed * 0.7
                                && Math.abs((((bearing - tracker.lastHeading) % 360) + 540) % 360 - 180) <= 35
                                && dist <= Math.max(20, Math.max(tracker.lastSpeed, speed) * dt * 1.8 + accuracyMeters)
                                && dist >= Math.max(2, accuracyMeters * 0.3);

                        // Distance builds up only while the point is off route or an off-route run
                        // is already open.
                        boolean accected = (offRoute || tracker.offRouteSince >= 0) && plausible;

                        if (!accected) {
                            // A rejected step restarts the run at this time if the point is off
                            // route, or closes it otherwise, and in both cases the accumulated
                            // distance goes back to 0.
                            tracker.offRouteSince = offRoute ? t : -1;
                            tracker.offRouteDistance = 0;
                        } else if (tracker.offRouteSince >= 0) {
                            tracker.offRouteDistance += dist;
                        }

                        // The point becomes the reference for the next step, whether or not the
                        // step was accepted.
                        tracker.lastTimeMs = t;
                        tracker.lastLat = lat;
                        tracker.lastLon = lon;
                        tracker.lastSpeed = speed;
                        tracker.lastHeading = bearing;
                    }
                }
            }
        }

        if (navigationController.planningInProgress && result.hasFix) {
            // Steady on-route progress is checked only while planning; any weak or off-route
            // condition clears the window below.
            boolean allowEnd = !navigationController.roadClosed
                    && smooth.valid
                    && smooth.onRoute
                    && smooth.point.hasFix
                    && smooth.point.speedAccuracy <= 2.5
                    && smooth.point.accuracy <= 20.0
                    && !smooth.progress.isOffRoute()
                    && !smooth.progress.isApproachingStart()
                    && !smooth.progress.hasArrived();

            // The solar-time fields serve as a window: sunriseMillis holds its start, sunsetMillis
            // the last sample, and polarState the sample count.
            SolarTimes s = navigationController.solarTimes;
            long t = smooth.point.timeMillis;
            boolean shouldUpdate = false;
            if (!allowEnd) {
                s.sunriseMillis = -1;
                s.sunsetMillis = -1;
                s.polarState = 0;
            } else if (t > s.sunsetMillis) {
                // A gap of more than 4000 ms between good samples starts a new window.
                if (s.sunsetMillis >= 0 && t - s.sunsetMillis > 4000) {
                    s.sunriseMillis = -1;
                    s.polarState = 0;
                }
                s.sunsetMillis = t;
                if (s.sunriseMillis < 0) s.sunriseMillis = t;
                s.polarState++;
                // An update needs at least two samples over at least 1500 ms. Example: samples at
                // 1000, 2000 and 2600 give counts 1, 2 and 3, and spans 0, 1000 and 1600, so the
                // third triggers it.
                shouldUpdate = s.polarState >= 2 && t - s.sunriseMillis >= 1500;
            }
            if (shouldUpdate) {
                navigationController.cancelPendingRoute();
                navigationController.scheduleProgressUpdate();
            }
        }

        // appliedVersion records which version's guidance has been applied, so the announcement
        // below is made once per version.
        boolean versionChanged = navigationController.appliedVersion != result.version;
        if (versionChanged) {
            navigationController.appliedVersion = result.version;
            navigationController.voiceGuidance.setGuide(result.state);
            // A changed route gets a short fixed announcement; otherwise the full route
            // introduction is built.
            if (result.routeChanged) {
                VoiceGuide voice = navigationController.voiceGuidance;
                voice.suppressCue = false;
                voice.rerouteFlag = true;
                voice.requestSpeech("线路已修改");
            } else {
                VoiceGuide voice = navigationController.voiceGuidance;

                double distance = navigationController.route.getDistanceMeters();
                long duration = navigationController.route.getDurationSeconds();

                long starts = System.currentTimeMillis();
                TimeZone zone = TimeZone.getDefault();

                RouteEngine start = new RouteEngine();
                ArrayList<String> list = new ArrayList<>();
                start.owner = list;

                // Minutes are rounded up with a minimum of 1, so 125 s becomes 3. Kilometres are
                // rounded to one decimal with a minimum of 0.1, so 12345 m becomes 12.3.
                long durationMinutes = Math.max(1, (long) Math.ceil(Math.max(0, duration) / 60.0));
                double distanceKm = Math.max(0.1, Math.round(Math.max(0, distance) / 100.0) / 10.0);
                String durationText;
                // For 60 minutes or more, the text gives hours and the remaining minutes, and
                // leaves out the minutes part when it is 0.
                if (durationMinutes >= 60) {
                    long hours = durationMinutes / 60;
                    long minutesPart = durationMinutes % 60;
                    durationText = hours + "\u5c0f\u65f6" + (minutesPart > 0 ? minutesPart + "\u5206\u949f" : "");
                } else {
                    durationText = durationMinutes + "\u5206\u949f";
                }

                // Locale.CHINA fixes the decimal separator of %.1f to a dot.
                start.state = String.format(Locale.CHINA, "苏哈导航为你服务，全程%.1f公里，预计用时%s",
                        distanceKm, durationText);

                // Distance in tenths of a kilometre; 12.3 km gives 123 and the clip name
                // "phrases/km_123".
                long km = Math.round(distanceKm * 10);

                list.add("phrases/begin");
                // From 100 km (over 999 tenths) there is no single clip, so the integer part, a
                // decimal point and the tenths digit are spelled out.
                if (km <= 999) {
                    list.add("phrases/km_" + km);
                } else {
                    list.add("phrases/total");
                    RouteUtils.appendChineseNumber(list, (long) distanceKm, true);
                    list.add("num_point");
                    RouteUtils.appendChineseNumber(list, km % 10, true);
                    list.add("phrases/kilometers");
                }

                // Up to 180 minutes one clip is used; longer durations are spelled as hours plus
                // minutes, so 200 minutes gives 3 hours and 20 minutes, with the minutes left out
                // when the remainder is 0.
                if (durationMinutes <= 180) {
                    list.add("phrases/duration_" + durationMinutes);
                } else {
                    list.add("phrases/duration_intro");
                    RouteUtils.appendChineseNumber(list, durationMinutes / 60, true);
                    list.add("start_hours");
                    long remainder = durationMinutes % 60;
                    if (remainder > 0) {
                        RouteUtils.appendChineseNumber(list, remainder, true);
                        list.add("start_minutes");
                    }
                }

                voice.repeatCue = start;
                // The cue is marked only when voice is enabled and not destroyed.
                voice.suppressCue = voice.enabled && !voice.destroyed;
                voice.suppressUntil = 0;
                voice.rerouteFlag = true;

                // A media volume of 0 triggers a warning to the callback, and speech is still
                // requested.
                if (voice.audioManager != null && voice.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                    voice.callback.notifyStatus("媒体音量为 0，请调高手机媒体音量");
                }
                voice.requestSpeech((String) voice.repeatCue.state);
            }
        }

        NavigationState latest = navigationController.latestGuide;
        // A new guide object is handed to voice guidance once; the identity check stops the same
        // guide from being set again.
        if (latest != null && latest != navigationController.appliedGuide) {
            navigationController.voiceGuidance.pendingGuide = latest;
            navigationController.appliedGuide = latest;
        }
        // Checked again because the voice calls above can stop navigation or change its version.
        if (navigationController.destroyed || !navigationController.navigating) {
            return;
        }
        if (result.version != navigationController.navigationVersion) {
            return;
        }

        if (result.hasFix && result.sample != null) {
            navigationController.listener.onProgressSample(result.sample, smooth.guidance, smooth);
        }
        // Checked again after the listener callback for the same reason before onProgress runs.
        if (navigationController.destroyed || !navigationController.navigating) {
            return;
        }
        if (result.version != navigationController.navigationVersion) {
            return;
        }

        // Progress counts as changed on a new version, on any fix, when no arrival flag has been
        // recorded yet, or when validity differs from that flag.
        boolean progressResultChanged = versionChanged
                || result.hasFix
                || navigationController.lastArrivalFlag == null
                || navigationController.lastArrivalFlag.booleanValue() != smooth.valid;
        navigationController.onProgress(smooth, progressResultChanged);
    }
}
