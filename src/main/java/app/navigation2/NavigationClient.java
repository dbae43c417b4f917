/*
 * A navigation client driven from the main thread that combines a location tracker, a navigation
 * controller, road lookup and an API executor. The constructor wires the tracker to a mode 0
 * NavClientCallback with a 1 s interval and a 10 s timeout. initialize must run and onReady must
 * arrive before setDestination, which also needs a fresh, accurate fix. close tears everything
 * down once and replaces the listener. Methods that call checkMainThread throw after close or when
 * called off the main thread.
 */
package app.navigation2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.location.LocationFix;
import app.location.LocationRequest;
import app.location.LocationTracker;
import app.maps.support.CoordinatePoint;
import app.maps.support.CoordinateSystem;
import app.maps.support.HttpClient;
import app.navigation.NavigationController;
import app.routing.RouteEngine;
import app.tracking.DispatchAdapter;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.internal.MarkerIcon;
import app.maps.coord.CoordinateConverter;

import app.pool.ObjectPool;

import java.util.Objects;

public final class NavigationClient implements AutoCloseable {
    public final NavigationController navigator;
    public final LocationTracker locationProvider;
    public final CachedTile locationSource;
    public final NavigationRequest routeRequests;
    public final MarkerIcon config;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public NavigationListener listener = new ObjectPool(22);

    /** 1 while positioning from live fixes, 2 while simulating. */
    public int state = 1;
    /**
     * closed is set only by close. ready is set by the mode 1 callback and cleared by initialize.
     */
    public boolean closed, ready;
    public String token;
    /**
     * The last accepted fix, written by NavClientCallback.onFix.
     */
    public LocationFix lastLocation;

    public NavigationClient(Context context, HttpClient config, RouteEngine engine) {
        this.config = config.options;
        navigator = new NavigationController(context);
        navigator.setLanguage(config.language);
        routeRequests = new NavigationRequest(config);
        locationSource = new CachedTile(config);
        locationProvider = new LocationTracker(engine);
        LocationRequest request = new LocationRequest();
        request.setIntervalMs(1000L);
        request.setTimeoutMs(10000L);
        locationProvider.updateOptions(request);
        NavClientCallback listener = new NavClientCallback(this, 0);
        locationProvider.checkMainThread();
        locationProvider.callback = listener;
        MarkerIcon navigationListener = new MarkerIcon(22, this);
        navigator.ensureAlive();
        navigator.listener = navigationListener;
    }
    @Override public void close() {
        // A repeated close is a no-op and returns before checkMainThread, so it does not throw.
        if (closed) return;
        checkMainThread();
        // Removes every pending post before the components shut down.
        mainHandler.removeCallbacksAndMessages(null);
        // Set before teardown, so callbacks arriving meanwhile see closed and return.
        closed = true;
        locationSource.close();
        routeRequests.shutdown();
        locationProvider.destroy();
        navigator.close();
        listener = new ObjectPool(23);
        lastLocation = null;
    }
    public void setDestination(ZallenoLatLng destination) {checkMainThread();
        if (!ready) throw new IllegalStateException("Wait for onReady before calculating");
        // The fix must be at most 10 s old with accuracy within 50 m. For example, a 12 s old fix
        // or a 60 m accuracy throws.
        if (lastLocation == null || System.currentTimeMillis() - lastLocation.timeMillis > 10000L
                || lastLocation.accuracy > 50f) {
            throw new IllegalStateException(
                    "A fresh location with accuracy within 50 metres is required");
        }
        CoordinatePoint point = ((CoordinateSystem) config.value) == CoordinateSystem.WGS84
                ? CoordinateConverter
                .toWgs84Point(lastLocation.latitude, lastLocation.longitude)
                : CoordinateConverter
                        .toMapPoint(lastLocation.latitude, lastLocation.longitude);
        ZallenoLatLng location = new ZallenoLatLng(point.latitude, point.longitude);
        // The bearing is used only when the fix reports both bearing and speed and is moving at
        // 1.2 m/s or more. Otherwise null is passed, and the route is not constrained by heading.
        Float bearingDegrees = lastLocation.hasBearing && lastLocation.hasSpeed
                && lastLocation.speed >= 1.2f ? lastLocation.bearing : null;
        navigator.ensureAlive();
        if (navigator.navigating) {
            throw new IllegalStateException("Stop navigation before changing destination");
        }
        if (bearingDegrees != null) {
            float bearing = bearingDegrees;
            // Rejects non-finite values and anything outside [0,360). For example, 360 throws.
            if (Float.isInfinite(bearing) || Float.isNaN(bearing) || bearingDegrees < 0.0F
                    || bearingDegrees >= 360.0F) {
                throw new IllegalArgumentException("Bearing must be in [0,360)");
            }
        }
        Objects.requireNonNull(destination);
        navigator.requestRoute(location, destination, bearingDegrees, false);
    }

    public void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Call on main thread");
        }
        if (closed) throw new IllegalStateException("Navigation client closed");
    }
    public void initialize() {
        checkMainThread();
        navigator.ensureAlive();
        if (navigator.navigating) {
            throw new IllegalStateException("Stop navigation before initializing");
        }
        // ready is cleared before the request is sent, so setDestination is refused until the mode
        // 1 reply arrives.
        navigator.stopNavigation();
        ready = false;
        NavClientCallback handler = new NavClientCallback(
                this, 1);
        NavigationRequest client = this.routeRequests;
        client.execute(new DispatchAdapter(
                9, client), handler);
    }
}
