package app.search;

import app.location.FixRequest;
import app.maps.support.ApiException;
import app.maps.support.ApiHandler;
import app.maps.support.ApiListener;
import app.maps.support.ApiRequest;
import app.maps.support.HttpClient;

/**
 * Address-lookup session on one client: one query in flight at a time; pendingLookup is the fix
 * waiting for its address.
 */
public final class SearchSession {
    public final HttpClient client;
    public FixRequest pendingLookup;
    public ApiException lastError;
    public ApiRequest current;

    public SearchSession(HttpClient client) {
        this.client = client;
    }

    public void submit(ApiHandler query, ApiListener listener) {
        cancel();
        lastError = null;
        current = client.send(query, listener);
    }

    public void cancel() {
        if (current != null) {
            current.cancel();
            current = null;
        }
    }

    public void close() {
        cancel();
        pendingLookup = null;
    }
}
