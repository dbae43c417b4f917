package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoRoute;

import java.util.List;

/**
 * Confirms that the vehicle moves along the route. A trusted heading within 60 degrees of the
 * route segment at the current position confirms; two headings more than 120 degrees off ask for
 * a U-turn. Without a usable heading the state is kept.
 */
public final class DirectionConfirmation {
    public HeadingState state;
    public double referenceBearing;
    public int oppositeCount;

    public boolean isConfirmed() {
        return state == HeadingState.CONFIRMED;
    }

    public void update(ZallenoRoute route, ZallenoNavigationProgress progress, GeoPoint fix, ZallenoLatLng target) {
        List<ZallenoLatLng> geometry = route.getGeometry();
        if (progress.isApproachingStart() || geometry.size() < 2 || !fix.reliable || !(fix.speed >= 1.2)
                || Double.isNaN(fix.bearing) || Double.isInfinite(fix.bearing)) {
            return;
        }
        ZallenoLatLng position = progress.getLocation();
        int nearest = 0;
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < geometry.size() - 1; i++) {
            double d = RouteUtils.haversineDistance(position, geometry.get(i)) + RouteUtils.haversineDistance(position, geometry.get(i + 1))
                    - RouteUtils.haversineDistance(geometry.get(i), geometry.get(i + 1));
            if (d < best) {
                best = d;
                nearest = i;
            }
        }
        referenceBearing = RouteUtils.bearing(geometry.get(nearest), geometry.get(nearest + 1));
        double difference = RouteUtils.angleDifference(referenceBearing, fix.bearing);
        if (difference <= 60.0) {
            state = HeadingState.CONFIRMED;
            oppositeCount = 0;
        } else if (difference >= 120.0 && ++oppositeCount >= 2) {
            state = HeadingState.TURN_AROUND;
        }
    }
}
