/*
 * Keeps at most one search request in flight. submit cancels the current request before sending
 * the next through the client, and release cancels it and drops the callback reference.
 */
package app.search;

import app.maps.support.ApiHandler;
import app.maps.support.ApiListener;
import app.maps.support.ApiRequest;
import app.maps.support.HttpClient;
import app.routing.RouteEngine;
import app.ui.MapErrorCallback;

/** Place search of the picker: one query in flight, results to callback's activity. */
public final class PickerHost {
    public final HttpClient client;
    public RouteEngine query;
    public MapErrorCallback callback;
    public ApiRequest current;

    public PickerHost(HttpClient client) {
        this.client = client;
    }

    public void submit(ApiHandler request, ApiListener listener) {
        if (current != null) current.cancel();
        current = client.send(request, listener);
    }

    public void release() {
        if (current != null) current.cancel();
        // Clearing current makes a later release or submit skip the cancel.
        current = null;
        callback = null;
    }
}
