package app.navigation;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;

/** Plans a route between two points; called on the planning thread. */
public interface NavigationCallback {
    ZallenoRoute planRoute(ZallenoLatLng start, ZallenoLatLng end, Float bearingDegrees);
}
