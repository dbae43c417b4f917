/*
 * Builds one corridor-layer region request for the box given at construction. fetchInfo turns
 * bounds into a comma-separated bbox and adds the cache's version. It then hands the path, the
 * query and the incoming request to the client and returns whatever the client returns.
 */
package app.navigation2;

import app.maps.support.ApiHandler;
import app.maps.support.ApiRequest;
import app.maps.support.HttpClient;
import app.offline.OfflineRouteCache;

import java.util.HashMap;

/** Fetches the corridor map (roads, POIs, buildings) of one box {minLon, minLat, maxLon, maxLat}. */
public final class TileFetchCallable implements ApiHandler {
    public final OfflineRouteCache cache;
    public final double[] bounds;
    public final HttpClient client;

    public TileFetchCallable(OfflineRouteCache cache, double[] bounds, HttpClient client) {
        this.cache = cache;
        this.bounds = bounds;
        this.client = client;
    }

    @Override
    public Object fetchInfo(ApiRequest request) throws Exception {
        HashMap<String, String> query = new HashMap<>();
        // Order is bounds index 0 to 3, so {116.3, 39.9, 116.4, 40.0} gives
        // "116.3,39.9,116.4,40.0".
        query.put("bbox", bounds[0] + "," + bounds[1] + "," + bounds[2] + "," + bounds[3]);
        query.put("version", (String) cache.version);
        query.put("layer", "corridor");
        return client.request("maps/region", query, null, request);
    }
}
