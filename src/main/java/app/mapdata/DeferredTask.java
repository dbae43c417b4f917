/*
 * Runs one of two jobs behind a single Runnable, chosen by kind, with every argument kept in
 * untyped fields. Kinds 0 and 1 write a JSON payload for a road item's cache key into the map's
 * tileCache, passing id and label as the first and last arguments of the write. Any other kind,
 * set to 2 by the HttpClient constructor, completes an API request and delivers its result.
 */
package app.mapdata;

import org.json.JSONObject;

import app.maps.support.ApiException;
import app.maps.support.ApiListener;
import app.maps.support.ApiRequest;
import app.maps.support.HttpClient;

public final class DeferredTask implements Runnable {
    public final int kind;
    public final AutoCloseable owner;
    public final Object id;
    public final Object label;
    public final Object entry;
    public final Object body;

    public DeferredTask(HttpClient client, ApiRequest token, ApiListener listener, Object jsonObj, ApiException exception) {
        this.kind = 2;
        this.owner = client;
        this.id = token;
        this.label = listener;
        this.entry = jsonObj;
        this.body = exception;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                OfflineRoadCache map2 = (OfflineRoadCache) this.owner;
                map2.tileCache.write((String) this.id, ((RoadItem) this.entry).cacheKey, (JSONObject) this.body, (String) this.label);
                return;
            case 1:
                OfflineRoadCache map3 = (OfflineRoadCache) this.owner;
                map3.tileCache.write((String) this.id, ((RoadItem) this.entry).cacheKey, (JSONObject) this.body, (String) this.label);
                return;
            default:
                final HttpClient client = (HttpClient) this.owner;
                final ApiRequest token = (ApiRequest) this.id;
                final ApiListener listener = (ApiListener) this.label;
                final Object jsonObj = this.entry;
                final ApiException exception = (ApiException) this.body;
                // onComplete runs before the checks, so it fires even when the client is closed or
                // the request is cancelled. In those cases only the listener call is skipped.
                token.onComplete.run();
                if (!client.closed && !token.cancelled.get()) {
                    listener.onResult(jsonObj, exception);
                    return;
                }
                return;
        }
    }

    public DeferredTask(OfflineRoadCache map, String key, RoadItem entry, JSONObject payload, String version, int kind) {
        this.kind = kind;
        this.owner = map;
        this.id = key;
        this.entry = entry;
        this.body = payload;
        this.label = version;
    }
}
