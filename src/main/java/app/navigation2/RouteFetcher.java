/*
 * Plans a route for the navigation service online and, after some failures, falls back to offline
 * recalculation. Online planning throws when the network is unavailable. The failure is rethrown
 * unless OfflineRouteCache.isRetryable accepts it, the controller is not simulating, timeout is
 * null and the coordinate system is WGS84. The offline path tries the service's current route
 * first and the route given at construction second. It validates the result against the
 * destination and stores it as offlineRoute, and any offline failure is wrapped in an
 * IllegalStateException.
 */
package app.navigation2;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.MarkerIcon;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import app.maps.support.CoordinateSystem;
import app.maps.support.HttpClient;
import app.navigation.NavigationCallback;
import app.navigation.NavigationTracker;
import app.offline.OfflineRouteCache;

import java.io.IOException;
import java.io.InterruptedIOException;

public final class RouteFetcher implements NavigationCallback {
    public final MarkerIcon routeEngine;
    public final HttpClient config;
    public final ZallenoRoute originalRoute;
    public final String profile, language;
    public final NavigationForegroundService service;
    public final Long timeout;
    public final long timeoutMillis;

    public RouteFetcher(NavigationForegroundService service, MarkerIcon routeEngine,
            long timeoutMillis, HttpClient config, ZallenoRoute originalRoute,
            String profile, String language) {
        this.service = service;
        this.routeEngine = routeEngine;
        // timeout is fixed to null here, so calculateRoute gets null and the timeout condition
        // never blocks the offline fallback.
        timeout = null;
        this.timeoutMillis = timeoutMillis;
        this.config = config;
        this.originalRoute = originalRoute;
        this.profile = profile;this.language = language;}
    @Override public final ZallenoRoute planRoute(ZallenoLatLng start, ZallenoLatLng end, Float bearingDegrees) {
        NavigationForegroundService instance = this.service;
        MarkerIcon
                routeEngine = this.routeEngine;
        Long timeout = this.timeout;
        long timeoutMillis = this.timeoutMillis;
        HttpClient
                config = this.config;
        ZallenoRoute originalRoute = this.originalRoute;
        String
                profile = this.profile, language = this.language;
        NavigationForegroundService activeService = NavigationForegroundService.activeService;
        try {
            if (!instance.isNetworkAvailable())
                throw new IllegalStateException("\u7f51\u7edc\u4e0d\u53ef\u7528", new IOException("Offline"));
            return (routeEngine.calculateRoute(start, end, bearingDegrees, instance.routePreference, timeout, 10000L));
        } catch (IllegalStateException failure) {
            boolean realtimeOfflineEligible = OfflineRouteCache.isRetryable(failure);
            if (realtimeOfflineEligible) {
                // For retryable failures a DeferredCallback carrying timeoutMillis is posted on
                // the main thread, even when the failure is rethrown next.
                instance.mainHandler.post(new DeferredCallback(instance, timeoutMillis, 0));
            }
            if (!realtimeOfflineEligible || instance.controller.simulating || timeout != null
                    || ((CoordinateSystem) config.options.value) != CoordinateSystem.WGS84) {
                throw failure;
            }
            // Recalculate offline, first from the current route, then from the original one
            try {
                ZallenoRoute routeTime = instance.route;
                OfflineRouteClient localSearcher =
                        new OfflineRouteClient(instance, profile,
                                language, config, start, end, bearingDegrees);
                // Uses originalRoute when the service has no current route.
                routeTime = routeTime != null ? routeTime : originalRoute;
                ZallenoRoute recalculated;
                try {
                    recalculated = localSearcher.computeOfflineRoute(routeTime);
                } catch (Exception offlineFailure) {
                    // A second attempt from originalRoute runs only if the first did not already
                    // start from it and the failure was not an interruption.
                    if (routeTime != originalRoute
                            && !Thread.currentThread().isInterrupted()
                            && !(offlineFailure instanceof InterruptedException)
                            && !(offlineFailure instanceof InterruptedIOException)) {
                        try {
                            recalculated = localSearcher.computeOfflineRoute(originalRoute);
                        } catch (Exception gestureFailure) {
                            // The first offline failure is kept as a suppressed exception on the
                            // one that is thrown.
                            gestureFailure.addSuppressed(offlineFailure);throw gestureFailure;}
                    } else {
                        throw offlineFailure;
                    }
                }
                NavigationTracker.validateRoute(recalculated, end);
                instance.offlineRoute = recalculated;
                return recalculated;
            } catch (Exception exception) {
                // Also wraps a validateRoute failure, adding a prefix to the cause's message.
                throw new IllegalStateException(
                        "\u79bb\u7ebf\u91cd\u7b97\u6682\u4e0d\u53ef\u7528\uff1a" + exception.getMessage(),
                        exception);
            }
        }
    }
}
