/*
 * Wraps a JSON response by parsing it at once into a SearchSnapshot.
 */
package app.search;

import org.json.JSONObject;

/** Parsed reverse-address response. */
public final class SearchPayload {
    public final SearchSnapshot snapshot;

    public SearchPayload(JSONObject json) {
        snapshot = new SearchSnapshot(json);
    }
}
