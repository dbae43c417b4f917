/*
 * Fetches nearby roads for a position and parses them. A rounded grid-cell key suppresses repeat
 * requests for the same cell. The key is cleared on failure so the cell can be retried. Once
 * close() is called, no new requests go out and no results are delivered.
 */
package app.navigation2;

import app.maps.support.ApiListener;
import app.maps.support.HttpClient;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Roads around the vehicle, fetched per 0.005 degree cell with a 300 m radius. A cell already
 * requested is not fetched or delivered again, unless its request failed.
 */
public final class CachedTile {
    public final HttpClient client;
    public String cellKey;
    public boolean closed;

    public CachedTile(HttpClient client) {
        this.client = client;
    }

    public void requestRoads(ZallenoLatLng center, ApiListener listener) {
        // Each coordinate is divided by 0.005 and rounded. For example, 31.2304 gives 6246.08,
        // which rounds to 6246, and 121.4737 gives 24294.74, which rounds to 24295, so the key is
        // "6246_24295". Nearby fixes in the same cell share this key.
        String key = Math.round(center.getLatitude() / 0.005) + "_" + Math.round(center.getLongitude() / 0.005);
        if (closed || key.equals(cellKey)) return;
        cellKey = key;
        HashMap<String, String> query = new HashMap<>();
        query.put("location", center.getLatitude() + "," + center.getLongitude());
        query.put("radius", "300");
        client.send(request -> parseRoads(client.request("maps/roads", query, null, request)), (result, error) -> {
            // The key is cleared only if it still names this cell. A late failure for an older
            // cell then cannot reset a newer one, and the next fix in this cell retries.
            if (error != null && key.equals(cellKey)) cellKey = null;
            if (!closed) listener.onResult(result, error);
        });
    }

    public static List<ZallenoRoad> parseRoads(JSONObject response) {
        List<ZallenoRoad> roads = new ArrayList<>();
        JSONArray array = response.optJSONArray("roads");
        // A missing roads array yields an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject road = array.optJSONObject(i);
            JSONArray points = road.optJSONArray("points");
            List<ZallenoLatLng> line = new ArrayList<>();
            for (int j = 0; points != null && j < points.length(); j++) {
                Object p = points.opt(j);
                // Array points are read as longitude then latitude, so index 1 is the latitude;
                // object points use named keys.
                line.add(p instanceof JSONArray ? new ZallenoLatLng(((JSONArray) p).optDouble(1), ((JSONArray) p).optDouble(0))
                        : new ZallenoLatLng(((JSONObject) p).optDouble("latitude"), ((JSONObject) p).optDouble("longitude")));
            }
            // A road without speedKph gets 30.0.
            roads.add(new ZallenoRoad(road.optLong("id"), road.optString("name"), road.optString("roadClass"), road.optBoolean("oneWay"),
                    road.optDouble("speedKph", 30.0), line, road.optBoolean("isolated")));
        }
        return roads;
    }

    public void close() {
        // Only sets the flag: a request already sent still completes, but its result is not passed
        // to the listener.
        closed = true;
    }
}
