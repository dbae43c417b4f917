/*
 * Turns navigation engine callbacks into activity state changes and user messages. Only errors,
 * readiness, route changes, reroute failures and location fixes act on the activity. Errors and
 * reroute failures clear request flags, show a status message and send a result, while readiness
 * and good fixes lead back to startLocating.
 */
package app.delivery.ui;

import app.location.LocationFix;
import app.navigation.ProgressSnapshot;
import app.navigation2.RouteRequest;
import app.navigation2.NavigationListener;

import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;
import cn.zalleno.mapsdk.internal.GeoPoint;
import cn.zalleno.mapsdk.internal.NavigationState;
import cn.zalleno.mapsdk.internal.RoadSnap;

import java.util.Map;

public final class NavigationEventListener implements NavigationListener {
    public final DeliveryNavigationActivity activity;

    public NavigationEventListener(DeliveryNavigationActivity activity) {
        this.activity = activity;
    }


    /**
     * Arrival, request events, state and progress updates, status text, unsupported rules and
     * reroute start have empty bodies and change nothing.
     */
    @Override
    public void onArrival(RouteRequest request) {

    }

    @Override
    public void onRequestEvent(String type, String code, int latE6, String message, GeoPoint location, Double value, Map payload) {

    }

    @Override
    public void onStateUpdate(NavigationState engineState) {

    }

    @Override
    public void onProgressUpdate(ProgressSnapshot snapshot) {

    }

    @Override
    public void onProgressSample(ZallenoLocationSample sample, RoadSnap rawSample, ProgressSnapshot event) {

    }

    @Override
    public void showStatus(String voice) {

    }

    @Override
    public void onError(String code, String message) {
        // Clearing routeRequested lets a later successful fix in onLocation call startLocating
        // again.
        activity.engineStarted = false;
        activity.routeRequested = false;
        activity.showStatusMessage(message, true);
        // Only the LOCATION_PERMISSION code goes to reportLocationError, always with code 1; every
        // other code is passed unchanged to sendResult.
        if ("LOCATION_PERMISSION".equals(code)) activity.reportLocationError(1, message);
        else activity.sendResult(code, message);
    }

    @Override
    public void onUnsupported(String ruleId, String source, int routeCount, Map metadata) {

    }

    @Override
    public void onReady() {
        activity.engineStarted = false;
        activity.dataLoaded = true;
        activity.startLocating();

    }

    @Override
    public void onRerouteFailed(String error) {
        activity.routeRequested = false;
        activity.showStatusMessage(
                activity.getLocalizedText("\u89c4\u5212\u5931\u8d25\uff1a") + error,
                true
        );
        activity.sendResult("ROUTE_CALCULATION_FAILED", error);

    }

    @Override
    public void onRouteChanged(ZallenoRoute route) {
        activity.routeRequested = false;
        // pendingRoute is set before startNavigation runs, so the new route is already in place
        // when it is called.
        activity.pendingRoute = route;
        activity.startNavigation();

    }

    @Override
    public void onRerouteStarted() {

    }

    @Override
    public void onLocation(LocationFix fix) {

        final int code = fix.errorCode;

        // A non-zero errorCode marks a failed fix: it is shown and reported only while the
        // activity is resumed, and the method returns without resetting locationStatus.
        if (code != 0) {

            if (activity.resumed) {

                final String message = fix.errorMessage;

                activity.showStatusMessage(
                        message,
                        true
                );

                activity.reportLocationError(
                        code,
                        message
                );
            }

            return;
        }

        activity.locationStatus = 0;

        // After a good fix, locating restarts unless a route request is outstanding or permission
        // was denied.
        if (!activity.routeRequested
                && !activity.permissionDenied) {

            activity.startLocating();
        }
    }
}
