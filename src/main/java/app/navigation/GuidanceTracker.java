/*
 * Declares the callbacks through which navigation reports route changes, arrival, state and
 * progress samples, request and unsupported events, reroute start and failure, and status text.
 * There are no default methods, so an implementer must provide all ten.
 */
package app.navigation;

import app.navigation2.RouteRequest;

import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.GeoPoint;
import cn.zalleno.mapsdk.internal.NavigationState;
import cn.zalleno.mapsdk.internal.RoadSnap;

import java.util.Map;

/** Receives the navigation controller's route, arrival, progress and voice events. */
public interface GuidanceTracker {
    void onRouteChanged(ZallenoRoute route);

    void onArrival(RouteRequest request);

    void onStateUpdate(NavigationState state);

    /**
     * The detail Map is a raw type, so the compiler checks neither its key nor its value types.
     */
    void onRequestEvent(String event, String fallback, int errorCode, String messageKey, GeoPoint argument, Double distanceMeters, Map detail);

    void onUnsupported(String event, String fallback, int errorCode, Map detail);

    void onRerouteStarted();

    /**
     * Delivers the raw fix, its road-matching result and the snapshot built from them in one call,
     * so both the raw and the matched position are available together.
     */
    void onProgressSample(ZallenoLocationSample rawFix, RoadSnap matchResult, ProgressSnapshot snapshot);

    void showStatus(String message);

    void onRerouteFailed(String reason);

    void onProgressUpdate(ProgressSnapshot snapshot);
}
