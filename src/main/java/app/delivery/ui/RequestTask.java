/*
 * One object serves as both an ApiHandler and a timed location listener. kind selects the branch
 * of fetchInfo, and first and second carry that branch's client and request data. Each branch
 * picks an endpoint and parameters, calls the client's request with the ApiRequest it was given,
 * and returns either the raw JSON or a parsed result. onLocation only unwraps the location and
 * hands it to the listener in second.
 */
package app.delivery.ui;

import app.location.FixListener;
import app.map.model.GeoPoint;
import app.mapdata.FeatureBatchTask;
import app.mapdata.LayerType;
import app.maps.support.ApiException;
import app.maps.support.ApiHandler;
import app.maps.support.ApiRequest;
import app.maps.support.HttpClient;
import app.places.SearchItem;
import app.places.SearchResponse;
import app.search.PickerHost;
import app.search.SearchPayload;
import app.search.SearchQuery;
import app.search.SearchSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Merged handler; first and second are cast by kind. 0: (LocationClient, FixListener) passes each
 * tracked fix on. 1: (HttpClient, query) routing graph tile. 3: (OfflineRouteCache, HttpClient)
 * pair. 4: (SearchSession, SearchQuery) reverse address → SearchPayload. 5: (FeatureBatchTask,
 * params) detail tile. 6: (PickerHost, params) place search → SearchResponse.
 */
public final class RequestTask implements ApiHandler, TimedLocationListener {
    public final Object first;
    public final int kind;
    public final Object second;

    public RequestTask(Object first, int kind, Object second) {
        this.first = first;
        this.kind = kind;
        this.second = second;
    }

    @Override
    public void onLocation(TimedLocation timed) {
        ((FixListener) second).onFix(timed.location);
    }

    @Override
    public Object fetchInfo(ApiRequest request) throws Exception {
        // Kinds 0 and 3 have no branch here and reach the default throw.
        switch (kind) {
            case 1:
                // The query map in second is passed unchanged, with null as the third argument.
                return ((HttpClient) first).request("routing/graph", (Map) second, null, request);
            case 4: {
                SearchSession session = (SearchSession) first;
                SearchQuery query = (SearchQuery) second;
                // Only category is optional; every other field is always put, with numbers
                // converted to text by String.valueOf.
                HashMap<String, String> params = new HashMap<>();
                params.put("latitude", String.valueOf(query.center.latitude));
                params.put("longitude", String.valueOf(query.center.longitude));
                params.put("radius", String.valueOf(query.radiusMeters));
                params.put("source", query.source);
                params.put("detailLevel", query.detailLevel);
                if (query.category != null) params.put("category", query.category);
                params.put("includeTypes", query.includeTypes);
                params.put("excludeTypes", query.excludeTypes);
                try {
                    return new SearchPayload(session.client.request("search/reverse", params, null, request));
                } catch (ApiException error) {
                    session.lastError = error;
                    throw error;
                }
            }
            case 5: {
                FeatureBatchTask batch = (FeatureBatchTask) first;
                // The loader's layer picks the endpoint: REGION goes to maps/region, and every
                // other layer goes to maps/features.
                String path = batch.loader.layer == LayerType.REGION ? "maps/region" : "maps/features";
                return batch.loader.client.request(path, (Map) second, null, request);
            }
            case 6: {
                JSONObject json = ((PickerHost) first).client.request("search/places", (Map) second, null, request);
                ArrayList<SearchItem> items = new ArrayList<>();
                JSONArray list = json.optJSONArray("items");
                // A missing items array gives an empty result, not an error; a missing coordinate
                // or number throws JSONException.
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    JSONObject point = item.getJSONObject("coordinate");
                    // The title falls back to name, and to an empty string when both are absent.
                    items.add(new SearchItem(item.optString("title", item.optString("name")),
                            new GeoPoint(point.getDouble("latitude"), point.getDouble("longitude"))));
                }
                return new SearchResponse(items);
            }
            default:
                throw new IllegalStateException("No request for kind " + kind);
        }
    }
}
