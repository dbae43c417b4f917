/*
 * Subclasses the navigation foreground service and overrides its event, state, status, route and
 * location callbacks with empty bodies, so those notifications cause no action here.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import callbacks.NavigationCallbacks;

import java.util.Map;

public final class MapNavigationService extends NavigationForegroundService {
    @Override
    public final void onEventReported(String event, String id, int intId, String source, GeoPoint location, Double number, Map payload) {
    }

    @Override
    public final void onStateChanged(NavigationState state) {
    }

    @Override
    public final void onStatusChanged(String state) {
    }

    @Override
    public final void onRouteChanged(String routeId, ZallenoRoute target) {
    }

    @Override
    public final void onLocationSample(ZallenoLocationSample sample, ZallenoRoute route) {
    }

    @Override
    public final void startNavigation(String routeId, String result, ZallenoRoute route, ZallenoLatLng destination, String language, ZallenoLocationSample sample, NavigationCallbacks callback) {
        throw null;
    }
}
