/*
 * Routes callbacks from location, search, network, routing and input-content interfaces to one
 * target object, choosing each method's behaviour from the kind code fixed at construction. Each
 * branch casts target to the type it expects, so kind and target must be paired consistently or
 * the cast throws ClassCastException. Location fixes enter through onFix and go to one of three
 * places: a subscriber fan-out, the app's tracking state, or a road-recording service that
 * filters, segments and periodically saves samples. onResult handles place searches and reverse
 * lookups, fetchInfo runs request calls, and commitInputContent turns keyboard-committed content
 * into a receive-content request on a view.
 */
package app.tracking;

import app.common.DefaultTarget;
import app.content.ContentRequest;
import app.content.ContentRequestBuilder;
import app.content.ContentRequestSpec;
import app.content.ViewInputCompat;

import app.delivery.ui.RequestCallback;
import app.delivery.ui.LocationCallback;
import app.delivery.ui.LocationFailure;
import app.delivery.ui.TimedLocationListener;
import app.delivery.ui.LocationSubscription;
import app.delivery.ui.PendingLocation;
import app.delivery.ui.TimedLocation;
import app.location.LastFixCache;
import app.location.FixCallback;
import app.location.FixListener;
import app.location.LocationFix;
import app.location.FixRequest;
import app.maps.support.ApiException;
import app.maps.support.ApiHandler;
import app.maps.support.ApiListener;
import app.maps.support.ApiRequest;
import app.mapdata.OfflineRoadCache;
import app.mapdata.ViewportLoader;
import app.navigation.NavigationCallback;
import app.navigation.NavigationController;
import app.navigation2.AuthToken;
import app.navigation2.NavigationRequest;
import app.search.PickerHost;
import app.places.SearchItem;
import app.places.SearchResponse;
import app.routing.RouteEngine;
import app.search.SearchPayload;
import app.search.SearchSession;
import app.search.SearchSnapshot;
import app.ui.PlaceItemClickListener;
import app.ui.MapErrorCallback;
import app.localization.LanguageCodes;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.MarkerIcon;
import cn.zalleno.mapsdk.internal.MarkerOptions2;
import cn.zalleno.mapsdk.internal.RouteUtils;
import cn.zalleno.mapsdk.internal.RoadRecordingService;
import cn.zalleno.runnerdemo.MainActivity;
import cn.zalleno.runnerdemo.PlacePickerActivity;
import cn.zalleno.runnerdemo.RunnerApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DispatchAdapter implements
        TimedLocationListener,
        FixListener,
        ApiHandler,
        NavigationCallback,
        ApiListener,
        LocationCallback {
    /**
     * Selects the branch in each dispatching method; kinds not matched by a case fall into that
     * switch's default branch.
     */
    public final int kind;
    /**
     * Receiver of every dispatched call; its runtime type must match what the branch for kind
     * casts it to.
     */
    public final Object target;

    /**
     * Kind 5 matches no case label here, so this instance takes the default branch of each switch,
     * with DefaultTarget.INSTANCE as the receiver.
     */
    public DispatchAdapter() {
        this.kind = 5;
        this.target = DefaultTarget.INSTANCE;
    }

    @Override
    public final void onLocation(TimedLocation timedLocation) {
        switch (this.kind) {
            // default is written first but runs only for kinds other than 1, and it returns, so it
            // does not fall through into case 1.
            default:
                // The time wrapper is dropped; the FixCallback receives only the inner fix.
                LocationFix location = timedLocation.location;
                ((FixCallback) this.target).onLocation(location);
                return;
            case 1:
                ((PendingLocation) this.target).accept(timedLocation);
        }
    }

    @Override
    public final void onFix(LocationFix location) {
        Object obj = this.target;
        switch (this.kind) {
            // Kind 2 fans a fix out to a MarkerOptions2 dispatcher's subscriptions, keeping only
            // the newest successful fix as latest.
            case 2:
                MarkerOptions2 dispatcher = (MarkerOptions2) obj;
                TimedLocation timedLocation = new TimedLocation(location);
                // Fixes carrying an error code skip the freshness check and are delivered without
                // replacing latest.
                if (location.errorCode == 0) {
                    TimedLocation timedLocation2 = (TimedLocation) dispatcher.latest;
                    // Timestamps must strictly increase: with latest at 1000 ms, a new fix at 1000
                    // is dropped and one at 1001 is stored and delivered.
                    if (timedLocation2 == null || location.timeMillis > timedLocation2.location.timeMillis) {
                        dispatcher.latest = timedLocation;
                    } else {
                        // A stale successful fix returns before any subscriber is notified.
                        return;
                    }
                }
                // Iterate over a copy so consumers may unsubscribe while being notified.
                for (LocationSubscription subscription
                        : new ArrayList<>((LinkedHashSet<LocationSubscription>) dispatcher.subscriptions)) {
                    // A subscription closed by an earlier consumer during this loop is still in
                    // the copy, so closed is checked per entry.
                    if (!subscription.closed) {
                        try {
                            subscription.listener.onLocation(timedLocation);
                        } catch (RuntimeException e) {
                            Log.w("OrbitDelivery", "Location consumer failed", e);
                        }
                    }
                }
                return;
            default:
                // The default kind updates the app's tracking state, and does so only while
                // app.tracking is set.
                RunnerApp app = (RunnerApp) obj;
                if (app.tracking) {
                    int i = location.errorCode;
                    String pendingSyncStatus;
                    if (i != 0) {
                        app.statusMessage = location.errorMessage;
                        // Only error codes 1 and 5 stop tracking and mark the pending payload
                        // paused; other error codes just record the message and keep tracking.
                        if (i == 1 || i == 5) {
                            app.tracking = false;
                            app.locationTracker.stopTracking();
                            pendingSyncStatus = "paused";
                            app.updatePendingPayload(pendingSyncStatus);
                        }
                    } else {
                        LocationFix locationFix = app.lastFix;
                        // An equal or older timestamp counts as stale and returns without
                        // notifying listeners.
                        if (locationFix != null && location.timeMillis <= locationFix.timeMillis) {
                            return;
                        }
                        app.lastFix = location;
                        // Incremented once per accepted fix, not set from a clock.
                        app.lastSyncTime += 1;
                        app.statusMessage = "正在定位并上传，H5 每 2 秒检查一次新位置。";
                        pendingSyncStatus = "running";
                        app.updatePendingPayload(pendingSyncStatus);
                    }
                    // Reached after every error and every accepted fix while tracking.
                    app.notifyStateChanged();
                }
                return;
            case 8:
                // Kind 8 feeds the road-recording service, which ignores fixes unless it is
                // recording.
                RoadRecordingService service = (RoadRecordingService) obj;
                if (service.recording) {
                    int errorCode = location.errorCode;
                    // Code 1 keeps the recording but flags signal loss, saves the draft with false
                    // and refreshes the notification; any other nonzero code is ignored.
                    if (errorCode == 1) {
                        service.statusText = LanguageCodes.translate(service.language,
                                "定位权限已关闭，录制已保留；恢复权限后继续");
                        service.signalLost = true;
                        service.saveDraft(false);
                        service.updateNotification();
                    } else if (errorCode == 0) {
                        ZallenoLatLng latLng = new ZallenoLatLng(location.latitude, location.longitude);
                        // A missing speed or bearing is stored as 0.
                        float speed = location.hasSpeed ? location.speed : 0.0F;
                        float bearing = location.hasBearing ? location.bearing : 0.0F;
                        ZallenoLocationSample sample = new ZallenoLocationSample(latLng, location.accuracy, speed,
                                bearing, location.timeMillis, location.speedAccuracy, location.bearingAccuracy,
                                location.mock);
                        if (service.recording && sample.getLocation() != null) {
                            float accuracyMeters = sample.getAccuracyMeters();
                            // Drop fixes with unusable accuracy or a clock far from now.
                            if (!Float.isInfinite(accuracyMeters) && !Float.isNaN(accuracyMeters)
                                    && !(sample.getAccuracyMeters() <= 0.0F)
                                    && !(sample.getAccuracyMeters() > 100.0F)
                                    && Math.abs(System.currentTimeMillis() - sample.getRecordedAtMillis()) <= 10000L) {
                                // The filter above accepts, for example, a 50 m fix stamped 9 s
                                // ago, but silently discards one at 0 m, 120 m or stamped 11 s
                                // off, with no status update or save.
                                ArrayList samples = service.samples;
                                // Samples must strictly increase in recorded time; a duplicate or
                                // out-of-order timestamp is discarded here.
                                if (samples.isEmpty() || sample.getRecordedAtMillis()
                                        > ((ZallenoLocationSample) samples.get(samples.size() - 1)).getRecordedAtMillis()) {
                                    float accuracy = sample.getAccuracyMeters();
                                    ArrayList points = service.points;
                                    // After a long gap, continue the recording as a new segment.
                                    if (accuracy <= 20.0F && service.lastFixAtMillis > 0L
                                            && (service.resumePending
                                            || sample.getRecordedAtMillis() - service.lastFixAtMillis > 30000L)) {
                                        // The new-segment branch needs accuracy of 20 m or better,
                                        // an earlier fix, and either resumePending or a gap over
                                        // 30 s. The gap is rounded down and clamped at zero:
                                        // lastFixAtMillis 100000 and a sample at 131500 give 31.
                                        // With resumePending set, the gap may be under 30 s.
                                        long gapSeconds = Math.max(0L,
                                                (sample.getRecordedAtMillis() - service.lastFixAtMillis) / 1000L);
                                        service.resumePending = false;
                                        // The finished segment is saved with true before draftJson
                                        // is rewritten for the next one.
                                        service.saveDraft(true);
                                        try {
                                            JSONObject draft = new JSONObject(service.draftJson);
                                            // The next segment gets a fresh random request id and
                                            // the following segment number. It keeps the draft's
                                            // other fields but starts with empty points and
                                            // samples and no pendingSubmission key.
                                            String requestId = service.requestId = UUID.randomUUID().toString();
                                            service.segment++;
                                            draft.put("requestId", requestId)
                                                    .put("name",
                                                    service.routeName + LanguageCodes.translate(service.language, " · 第")
                                                    + service.segment + LanguageCodes.translate(service.language, "段"))
                                                    .put("recordingSegment", service.segment)
                                                    .put("recordingGapSeconds", gapSeconds)
                                                    .put("points", new JSONArray())
                                                    .put("samples", new JSONArray()).remove("pendingSubmission");
                                            // The triggering sample becomes the new segment's
                                            // first fix, with non-finite speed or bearing written
                                            // as 0.
                                            JSONObject firstFix = new JSONObject()
                                                    .put("latitude", sample.getLocation().getLatitude())
                                                    .put("longitude", sample.getLocation().getLongitude())
                                                    .put("accuracyMeters", sample.getAccuracyMeters());
                                            float speedMetersPerSecond = sample.getSpeedMetersPerSecond();
                                            firstFix.put("speedMetersPerSecond",
                                                    !Float.isInfinite(speedMetersPerSecond)
                                                    && !Float.isNaN(speedMetersPerSecond)
                                                    ? sample.getSpeedMetersPerSecond() : 0.0);
                                            float bearingDegrees = sample.getBearingDegrees();
                                            firstFix.put("bearingDegrees",
                                                    !Float.isInfinite(bearingDegrees)
                                                    && !Float.isNaN(bearingDegrees) ? sample.getBearingDegrees()
                                                    : 0.0).put("recordedAtMillis", sample.getRecordedAtMillis());
                                            // picked is reset to the new segment's starting
                                            // position, and manuallyAdjusted is cleared.
                                            draft.put("fixes", new JSONArray().put(firstFix))
                                                    .put("manuallyAdjusted", false)
                                                    .put("picked",
                                                    new JSONObject()
                                                    .put("latitude", sample.getLocation().getLatitude())
                                                    .put("longitude", sample.getLocation().getLongitude()));
                                            service.draftJson = draft.toString();
                                            // Clearing lastAccepted lets this sample become the
                                            // segment's first point below without a distance
                                            // check. Resetting lastSavedAt to 0 makes the 5 s save
                                            // check pass.
                                            points.clear();
                                            samples.clear();
                                            service.lastAccepted = null;
                                            service.lastSavedAt = 0L;
                                        } catch (JSONException e) {
                                            // If the draft cannot be rebuilt, recording stops:
                                            // tracking and both scheduled tasks are cancelled, the
                                            // wake lock is let go if held, and the draft is saved
                                            // with true. The status keeps the segment count when
                                            // there is more than one, and the service leaves
                                            // foreground and stops itself; the return drops this
                                            // sample.
                                            String message = LanguageCodes.translate(service.language,
                                                    "无法续录，已有轨迹已保留");
                                            if (service.recording || service.pendingStart) {
                                                service.recording = false;
                                                service.pendingStart = false;
                                                service.locationTracker.stop();
                                                Handler handler = service.mainHandler;
                                                handler.removeCallbacks(service.saveTask);
                                                handler.removeCallbacks(service.sampleTask);
                                                if (service.wakeLock.isHeld()) {
                                                    service.wakeLock.release();
                                                }
                                                service.saveDraft(true);
                                            }
                                            service.statusText = new StringBuilder().append(message)
                                                    .append(service.segment > 1
                                                    ? LanguageCodes.translate(service.language, " · 共") + service.segment
                                                    + LanguageCodes.translate(service.language,
                                                    "段，缺口未连接，可在已录线路查看")
                                                    : "").toString();
                                            service.updateNotification();
                                            service.stopForeground(true);
                                            service.stopSelf();
                                            return;
                                        }
                                    }
                                    // Every sample passing the filters is kept, including ones too
                                    // inaccurate to become route points.
                                    samples.add(sample);
                                    // Only fixes of 20 m or better can become points or refresh
                                    // lastFixAtMillis, which the 30 s gap check reads.
                                    if (sample.getAccuracyMeters() <= 20.0F) {
                                        ZallenoLocationSample previous = service.lastAccepted;
                                        double distance;
                                        if (previous == null) {
                                            distance = 0.0;
                                        } else {
                                            distance = RouteUtils.haversineDistance(previous.getLocation(),
                                                    sample.getLocation());
                                        }
                                        long elapsed;
                                        if (service.lastAccepted == null) {
                                            elapsed = 0L;
                                        } else {
                                            elapsed = sample.getRecordedAtMillis()
                                                    - service.lastAccepted.getRecordedAtMillis();
                                        }
                                        // Only add a point when it moved at least 1 m at a plausible speed.
                                        if (service.lastAccepted != null
                                                && (elapsed < 800L || !(distance >= 1.0)
                                                || !(distance / (elapsed / 1000.0) <= 60.0))) {
                                            // A fix is rejected when it comes under 800 ms after
                                            // the last point, moved under 1 m, or implies over 60
                                            // m/s. For example, 10 m in 2 s (5 m/s) is added,
                                            // while 100 m in 1 s is rejected. A rejected fix that
                                            // moved under 1 m still refreshes lastFixAtMillis and
                                            // clears signalLost, so standing still does not open a
                                            // new segment. A rejected jump of 1 m or more
                                            // refreshes nothing.
                                            if (distance < 1.0) {
                                                service.lastFixAtMillis = sample.getRecordedAtMillis();
                                                service.lastFixElapsed = SystemClock.elapsedRealtime();
                                                service.signalLost = false;
                                            }
                                        } else {
                                            // The first point of a segment is added
                                            // unconditionally because lastAccepted is null.
                                            points.add(sample.getLocation());
                                            service.lastAccepted = sample;
                                            service.lastFixAtMillis = sample.getRecordedAtMillis();
                                            service.lastFixElapsed = SystemClock.elapsedRealtime();
                                            service.signalLost = false;
                                        }
                                    }
                                    // The status shows either the signal-loss text or the segment
                                    // number and point count; Locale.ROOT keeps the digits ASCII.
                                    service.statusText = service.signalLost
                                            ? LanguageCodes.translate(service.language,
                                            "GPS信号中断 · 等待可靠定位自动续录")
                                            : String.format(Locale.ROOT,
                                            LanguageCodes.translate(service.language,
                                            "第 %d 段 · %d 个定位点 · 后台持续录制"),
                                            Integer.valueOf(service.segment), Integer.valueOf(points.size()));
                                    // Saves are throttled to one per 5 s of elapsed realtime
                                    // measured from lastSavedAt.
                                    if (SystemClock.elapsedRealtime() - service.lastSavedAt >= 5000L) {
                                        service.saveDraft(false);
                                    }
                                    service.updateNotification();
                                }
                            }
                        }
                    }
                }
                return;
        }
    }

    @Override
    public final void onResult(Object obj, ApiException apiException) {
        switch (this.kind) {
            default:
                // The default kind shows place-search results through the picker host's callback;
                // the result is dropped if there is no callback or its activity is destroyed.
                SearchResponse response = (SearchResponse) obj;
                MapErrorCallback callback = ((PickerHost) this.target).callback;
                if (callback != null) {
                    // A null exception counts as code 1000, the success code tested below.
                    int code = apiException == null ? 1000 : apiException.code;
                    PlacePickerActivity activity = callback.activity;
                    if (!activity.destroyed) {
                        if (code != 1000) {
                            activity.statusText.setText("搜索失败，请稍后重试");
                        } else if (response.items.isEmpty()) {
                            activity.statusText.setText("未找到地点，可直接在地图上选择。");
                        } else {
                            List items = response.items;
                            int size = items.size();
                            // Titles are built in response.items order, and the listener receives
                            // the same response, so a dialog index lines up with that list.
                            String[] titles = new String[size];
                            for (int i = 0; i < size; i++) {
                                titles[i] = ((SearchItem) items.get(i)).title;
                            }
                            new AlertDialog.Builder(activity).setTitle("选择搜索结果")
                                    .setItems(titles, new PlaceItemClickListener(callback, response))
                                    .setNegativeButton("取消", null).show();
                        }
                    }
                }
                return;
            case 11:
                // Kind 11 completes a pending reverse lookup for a SearchSession; nothing happens
                // when no lookup is pending.
                SearchSession session = (SearchSession) this.target;
                SearchPayload payload = (SearchPayload) obj;
                FixRequest pending = session.pendingLookup;
                if (pending != null) {
                    int resultCode = apiException == null ? 1000 : apiException.code;
                    LastFixCache resolver = pending.tracker;
                    // The request's timeMillis serves as the generation stamp compared with the
                    // cache's current generation, so a stale answer neither clears inFlight nor
                    // reaches the callback.
                    long generation = pending.timeMillis;
                    LocationFix fix = pending.fix;
                    RequestCallback fixCallback = pending.callback;
                    // Ignore answers to lookups that have been superseded.
                    if (generation == resolver.generation) {
                        resolver.inFlight = false;
                        LocationFix result;
                        if (resultCode == 1000 && payload != null) {
                            SearchSnapshot snapshot = payload.snapshot;
                            // Success attaches the snapshot, marks the source complete or no_data
                            // by snapshot.hasData, and caches the result with its elapsed-realtime
                            // time.
                            result = fix.copyWithSource(snapshot, snapshot.hasData ? "complete" : "no_data");
                            resolver.lastFix = result;
                            resolver.lastFixMillis = SystemClock.elapsedRealtime();
                        } else {
                            ApiException lastError = resolver.session.lastError;
                            // The retry delay comes from the session's last error, or from a
                            // default address-error exception if there is none. A negative delay
                            // leaves the backoff untouched.
                            long retryAfter = (lastError == null
                                    ? new ApiException(2005, "ADDRESS_ERROR", "Address lookup failed", "")
                                    : lastError).retryAfterMillis;
                            if (retryAfter >= 0L) {
                                long backoffUntil = resolver.retryAtMs;
                                long now = SystemClock.elapsedRealtime();
                                // Saturate instead of overflowing on huge retry delays.
                                resolver.retryAtMs = Math.max(backoffUntil,
                                        retryAfter <= Long.MAX_VALUE - now ? now + retryAfter
                                        : Long.MAX_VALUE);
                            }
                            // Error results go to the callback but are not cached as lastFix.
                            result = fix.copyWithSource(null, "error");
                        }
                        fixCallback.onLocation(result);
                    }
                }
        }
    }

    @Override
    public final Object fetchInfo(ApiRequest apiRequest) throws ApiException, JSONException {
        switch (this.kind) {
            case 9:
                // Kind 9 first asks the bootstrap endpoint for capabilities and runs the real
                // request only when navigation is listed.
                NavigationRequest navigationRequest = (NavigationRequest) this.target;
                JSONObject json = navigationRequest.client.request("bootstrap", Collections.emptyMap(), null,
                        apiRequest);
                // A response without a capabilities array makes getJSONArray throw JSONException.
                JSONArray capabilities = json.getJSONArray("capabilities");
                boolean hasNavigation = false;
                for (int i = 0; i < capabilities.length(); i++) {
                    if ("navigation".equals(capabilities.getString(i))) {
                        hasNavigation = true;
                    }
                }
                if (hasNavigation) {
                    return new AuthToken(navigationRequest.client.execute(apiRequest), navigationRequest.client);
                }
                // Without the navigation capability, the request is refused with code 2002 and
                // never executed.
                throw new ApiException(2002, "CAPABILITY_DENIED", "Navigation permission required", "");
            case 12:
                // Kind 12 logs a trace entry and then executes the request directly.
                OfflineRoadCache cache = (OfflineRoadCache) this.target;
                cache.traceLog("publication-worker", "");
                return cache.requestClient.execute(apiRequest);
            default:
                ViewportLoader loader = (ViewportLoader) this.target;
                // Other kinds return the executed result wrapped under a version key.
                return new JSONObject().put("version", loader.client.execute(apiRequest));
        }
    }

    @Override
    public final ZallenoRoute planRoute(ZallenoLatLng start, ZallenoLatLng end, Float headingDegrees) {
        // The target is cast regardless of kind; the heading is passed through, followed by the
        // fixed arguments TIME, null and 30000L.
        return ((MarkerIcon) this.target).calculateRoute(start, end, headingDegrees, "TIME", null, 30000L);
    }

    @Override
    public final void onComplete(RouteEngine routeEngine, LocationFailure locationFailure) {
        // The target is always cast to MainActivity; routeEngine is unused.
        MainActivity activity = (MainActivity) this.target;
        String str;
        // Without a failure, a fixed explanatory message is shown; otherwise the failure's message
        // replaces the status.
        if (locationFailure == null) {
            str = "实际定位到送货点的直线距离；不会自动结束订单。";
        } else {
            str = locationFailure.message;
        }
        activity.app.statusMessage = str;
        activity.refreshUi();
    }

    public final boolean commitInputContent(MarkerIcon inputContentInfoCompat, int i, Bundle opts) {
        // Flag 1 asks for read permission on the content URI before it is handed over.
        if (Build.VERSION.SDK_INT >= 25 && (i & 1) != 0) {
            try {
                ((InputContentHost) inputContentInfoCompat.delegate).requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                // Returning false makes ContentCommitConnection forward the commit to the wrapped
                // connection instead.
                return false;
            }
            Parcelable inputContentInfo = (Parcelable) ((InputContentHost) inputContentInfoCompat.delegate)
                    .getInputContentInfo();
            if (opts == null) {
                opts = new Bundle();
            } else {
                // The bundle is copied, so the caller's Bundle does not gain the extra added next.
                opts = new Bundle(opts);
            }
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo);
        }
        ClipDescription description = ((InputContentHost) inputContentInfoCompat.delegate).getDescription();
        InputContentHost impl = (InputContentHost) inputContentInfoCompat.delegate;
        // The clip holds a single item built from the content URI, described by the content's own
        // ClipDescription.
        ClipData.Item item = new ClipData.Item(impl.getContentUri());
        ClipData clip = new ClipData(description, item);
        ContentRequest builder;
        // API 31 and up builds the request through MarkerIcon; older versions fill a
        // ContentRequestBuilder directly, both with source 2.
        if (Build.VERSION.SDK_INT >= 31) {
            builder = new MarkerIcon(clip, 2);
        } else {
            ContentRequestBuilder compatBuilder = new ContentRequestBuilder();
            builder = compatBuilder;
            compatBuilder.clip = clip;
            compatBuilder.source = 2;
        }
        builder.setLinkUri(impl.getLinkUri());
        builder.setExtras(opts);
        ContentRequestSpec build = builder.build();
        // Reports success only when performReceiveContent returns null.
        return ViewInputCompat.performReceiveContent((View) this.target, build) == null;
    }

    public final void notifyStatus(String str) {
        // The status is forwarded only while the controller is not destroyed.
        NavigationController controller = (NavigationController) this.target;
        if (!controller.destroyed) {
            controller.listener.showStatus(str);
        }
    }

    /**
     * kind and target are fixed for the adapter's life, and nothing here checks that they match; a
     * mismatch surfaces only when a method casts target.
     */
    public DispatchAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
