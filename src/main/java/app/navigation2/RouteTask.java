/*
 * Computes a route from a location sample to the destination, validates it, and posts the outcome
 * to the service's main handler. Success posts an OnlineRouteCheck with the computed route and
 * whether it differs from previousRoute. A failure in calculation, validation or comparison posts
 * a NavigationTrackTask carrying the exception. requestId and startedAt are passed through
 * unchanged to both tasks.
 */
package app.navigation2;

import android.os.Handler;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.MarkerIcon;
import cn.zalleno.mapsdk.internal.NavigationTrackTask;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import app.navigation.NavigationTracker;

public final class RouteTask implements Runnable {
    public final MarkerIcon routeEngine;
    public final NavigationForegroundService service;
    public final ZallenoLatLng destination;
    public final ZallenoLocationSample location;
    public final ZallenoRoute previousRoute;
    public final Float bearing;
    public final Long timeout;
    public final String routeKey;
    public final long requestId, startedAt;

    public RouteTask(NavigationForegroundService
            service, MarkerIcon engine, ZallenoLocationSample source, ZallenoLatLng destination,
                       Float bearingDegrees, String knownRouteQuality, Long activeRouteDistanceMeters,
                       ZallenoRoute requestGeneration, long epoch, long lastReroutePauseMillis) {
        this.service = service;
        routeEngine = engine;location = source;
        this.destination = destination;
        bearing = bearingDegrees;
        routeKey = knownRouteQuality;
        // timeout takes the constructor's activeRouteDistanceMeters argument and is passed to
        // calculateRoute as its fifth argument.
        timeout = activeRouteDistanceMeters;
        previousRoute = requestGeneration;
        requestId = epoch;
        startedAt = lastReroutePauseMillis;
    }
    @Override public final void run() {
        MarkerIcon routeEngine = this.routeEngine;
        ZallenoLocationSample location = this.location;
        ZallenoLatLng destination = this.destination;
        Float bearingDegrees = this.bearing;
        String routeQuality = this.routeKey;
        Long knownRouteQuality = this.timeout;
        ZallenoRoute activeRouteDistanceMeters = this.previousRoute;
        long fixedLocation = this.requestId, previousRoute = this.startedAt;
        NavigationForegroundService
                instance = this.service;
        Handler main = instance.mainHandler;
        // Exceptions are caught so that every outcome reaches the main thread as a post rather
        // than escaping this runnable.
        try {
            ZallenoRoute computedRoute =
                    routeEngine.calculateRoute(
                            location.getLocation(),
                            destination,
                            bearingDegrees,
                            routeQuality,
                            knownRouteQuality,
                            5000L
                    );
            // Validation runs before the comparison, so an invalid route is reported as a failure
            // and never compared.
            NavigationTracker.validateRoute(computedRoute, destination);
            boolean distanceCorrectionAvailable = RouteUtil
                    .routesDiffer
                            (activeRouteDistanceMeters, computedRoute);
            main.post(new OnlineRouteCheck(instance, fixedLocation, previousRoute, activeRouteDistanceMeters,
                    location, computedRoute, distanceCorrectionAvailable));
        } catch (Exception failure) {
            main.post(new NavigationTrackTask(instance, fixedLocation, previousRoute, activeRouteDistanceMeters, failure));
        }
    }
}
