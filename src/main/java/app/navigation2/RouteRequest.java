package app.navigation2;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;

import java.util.List;

/**
 * A navigation's route with its request: origin, destination, waypoints and profile, plus the map
 * service (server, key as session, client options as payload) for offline preparation.
 */
public final class RouteRequest {
    public final ZallenoRoute route;
    public final ZallenoLatLng origin, destination;
    public final String mode;
    public final List<ZallenoLatLng> waypoints;
    public final long savedAtMillis;
    public String server, session, payload;

    public RouteRequest(ZallenoRoute route, ZallenoLatLng origin, ZallenoLatLng destination, String routeProfile, List waypoints, long savedAtMillis) {
        this.route = route;
        this.origin = origin;
        this.destination = destination;
        this.mode = routeProfile;
        this.waypoints = waypoints;
        this.savedAtMillis = savedAtMillis;
    }

    public void setService(String endpoint, String apiKey, String options) {
        this.server = endpoint;
        this.session = apiKey;
        this.payload = options;
    }
}
