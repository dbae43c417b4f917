/*
 * Implements every NavigationListener callback with an empty body. The instance accepts readiness,
 * location, route, progress, reroute, arrival, error and status events and ignores them all. Its
 * only state is kind, set once in the constructor.
 */
package app.pool;

import app.location.LocationFix;
import app.navigation.ProgressSnapshot;
import app.navigation2.NavigationListener;
import app.navigation2.RouteRequest;

import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.GeoPoint;
import cn.zalleno.mapsdk.internal.NavigationState;
import cn.zalleno.mapsdk.internal.RoadSnap;

import java.util.Map;

/**
 * One merged class chosen by kind: 20/21 are the no-op navigation callback, 22/23 the no-op
 * navigation listener, 9 the factory of the loader's view model.
 */
public final class ObjectPool implements NavigationListener {
    public final int kind;

    /**
     * kind is final, so an instance keeps its role for life.
     */
    public ObjectPool(int kind) {
        this.kind = kind;
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onLocation(LocationFix location) {
    }

    @Override
    public void onError(String code, String message) {
    }

    @Override
    public void onRouteChanged(ZallenoRoute route) {
    }

    @Override
    public void onArrival(RouteRequest request) {
    }

    @Override
    public void onStateUpdate(NavigationState state) {
    }

    /**
     * Like every method here it does nothing, so null arguments, including the boxed distance and
     * the detail map, are harmless.
     */
    @Override
    public void onRequestEvent(String event, String fallback, int errorCode, String messageKey, GeoPoint argument, Double distanceMeters, Map detail) {
    }

    @Override
    public void onUnsupported(String event, String fallback, int errorCode, Map detail) {
    }

    @Override
    public void onRerouteStarted() {
    }

    /**
     * Receives the raw fix, its road match and the progress snapshot together, and discards all
     * three.
     */
    @Override
    public void onProgressSample(ZallenoLocationSample rawFix, RoadSnap matchResult, ProgressSnapshot snapshot) {
    }

    @Override
    public void showStatus(String message) {
    }

    @Override
    public void onRerouteFailed(String reason) {
    }

    @Override
    public void onProgressUpdate(ProgressSnapshot snapshot) {
    }
}
