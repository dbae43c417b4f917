/*
 * Static navigation event hooks with empty bodies: none of them calls the listener or reads the
 * position, progress, route, flag or status passed in, so calling them has no effect.
 */
package app.maps.events;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoNavigationListener;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoRoute;

public abstract class NavigationEvents {
    public static void notifyStart(ZallenoNavigationListener listener) {}

    public static void notifyPosition(ZallenoNavigationListener listener, ZallenoLatLng latLng, double heading, String directionText) {}

    public static void notifyProgress(ZallenoNavigationListener listener, ZallenoNavigationProgress progress) {}

    public static void notifyArrival(ZallenoNavigationListener listener) {}

    public static void notifyRouteChanged(ZallenoNavigationListener listener, ZallenoRoute route) {}

    public static void notifyFlag(ZallenoNavigationListener listener, boolean isOffRoute) {}

    /**
     * The error code and message are accepted and dropped like every other argument.
     */
    public static void notifyStatus(
            ZallenoNavigationListener listener,
            int errorCode,
            String message
    ) {}
}
