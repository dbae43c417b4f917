/*
 * Serves as three callbacks for NavigationClient, chosen by mode: location fixes through onFix
 * (mode 0), the initialization reply (mode 1), and road data replies (any other mode). onFix
 * converts an accepted fix into the configured coordinate system, asks for nearby roads once the
 * client is ready, and feeds the navigator. Fixes that get past the early returns are forwarded to
 * the listener, including stale or failed ones. A successful initialization installs a route
 * provider built from the returned token's client and marks the client ready.
 */
package app.navigation2;

import app.location.FixListener;
import app.location.LocationFix;
import app.maps.support.ApiException;
import app.maps.support.ApiListener;
import app.maps.support.CoordinatePoint;
import app.maps.support.CoordinateSystem;
import app.navigation.NavigationController;
import app.tracking.DispatchAdapter;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.internal.MarkerIcon;
import app.maps.coord.CoordinateConverter;

import java.util.List;

public final class NavClientCallback implements FixListener, ApiListener {
    public final int mode;
    public final NavigationClient client;

    public NavClientCallback(NavigationClient client, int mode) {
        this.mode = mode;
        this.client = client;
    }
    @Override public void onFix(LocationFix fix) {
        NavigationClient instance = this.client;
        // State 2 is simulation, per the field's comment, so live fixes are ignored completely.
        if (instance.closed || instance.state == 2) return;
        if (fix.errorCode == 0) {
            // Accepts only fixes at most 5 s in the future and strictly newer than the last
            // accepted one. Duplicate and out-of-order fixes skip processing but are still passed
            // to onLocation below.
            if (fix.timeMillis <= System.currentTimeMillis() + 5000L
                    && (instance.lastLocation == null || fix.timeMillis > instance.lastLocation.timeMillis)) {
                ZallenoLatLng location;
                try {
                    CoordinatePoint point = ((CoordinateSystem) instance.config.value) == CoordinateSystem.WGS84
                            ? CoordinateConverter.toWgs84Point(fix.latitude, fix.longitude)
                            : CoordinateConverter.toMapPoint(fix.latitude, fix.longitude);
                    location = new ZallenoLatLng(point.latitude, point.longitude);
                } catch (IllegalArgumentException invalid) {
                    instance.listener.onError("INVALID_COORDINATE", invalid.getMessage());
                    return;
                }
                // lastLocation is stored only after conversion succeeds, and setDestination uses
                // it as the route origin and freshness baseline.
                instance.lastLocation = fix;
                if (instance.ready) {
                    // A mode 2 instance only applies the returned roads to the navigator.
                    ApiListener noop = new NavClientCallback(instance, 2);
                    instance.locationSource.requestRoads(location, noop);
                }
                NavigationController navigator = instance.navigator;
                // A missing speed or bearing is passed on as NaN.
                float speed = fix.hasSpeed ? fix.speed : Float.NaN;
                float bearing = fix.hasBearing ? fix.bearing : Float.NaN;
                float speedAccuracyMetersPerSecond = fix.speedAccuracy;
                float bearingAccuracyDegrees = fix.bearingAccuracy;
                float horizontalAccuracyMeters = fix.accuracy;
                long timestampMillis = fix.timeMillis;
                navigator.updateLocation(new ZallenoLocationSample(
                        location, horizontalAccuracyMeters, speed, bearing, timestampMillis,
                        speedAccuracyMetersPerSecond, bearingAccuracyDegrees));
            }
        } else if (fix.errorCode == 1) {
            // Error code 1 (permission) stops navigation before the error is reported.
            instance.navigator.stopNavigation();
            instance.listener.onError("LOCATION_PERMISSION", fix.errorMessage);
        }
        if (!instance.closed) instance.listener.onLocation(fix);
    }
    @Override public void onResult(Object value, ApiException failure) {
        switch (this.mode) {
                case 1:
                {
                    AuthToken token = (AuthToken) value;
                    NavigationClient instance = this.client;
                    if (instance.closed) return;
                    // The failure's code and message go straight to the listener, and ready stays
                    // false.
                    if (failure != null) {
                        instance.listener.onError(failure.errorCode, failure.getMessage());
                        return;
                    }
                    MarkerIcon config = new MarkerIcon(token.client);
                    DispatchAdapter engine = new DispatchAdapter(
                            10, config);
                    instance.navigator.setRouteProvider(engine);
                    instance.ready = true;
                    // The token is stored before onReady, so the listener can already read it.
                    instance.token = token.value;
                    instance.listener.onReady();
                    return;
                }
                default:
                {
                    List roads = (List) value;
                    NavigationClient instance = this.client;
                    // Road data is ignored after close or on failure.
                    if (!instance.closed && failure == null) instance.navigator.setRoadData(roads);
                    return;
                }}
    }
}
