package app.navigation2;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.RouteUtils;

import java.util.List;

public final class RouteUtil {
    /** True when the geometries differ in length or any point lies more than 5 m from its counterpart. */
    public static boolean routesDiffer(ZallenoRoute a, ZallenoRoute b) {
        if (a == null || b == null) return a != b;
        List<ZallenoLatLng> first = a.getGeometry(), second = b.getGeometry();
        if (first.size() != second.size()) return true;
        for (int i = 0; i < first.size(); i++) {
            if (RouteUtils.haversineDistance(first.get(i), second.get(i)) > 5.0) return true;
        }
        return false;
    }
}
