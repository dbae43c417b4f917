/*
 * Reads address and pois from a response, using an empty array when the list is missing. hasData
 * is true when either an address or at least one place is present.
 */
package app.search;

import org.json.JSONArray;
import org.json.JSONObject;

/** Address and nearby places found for one fix. */
public final class SearchSnapshot {
    public final String address;
    public final JSONArray pois;
    public final boolean hasData;

    public SearchSnapshot(JSONObject json) {
        address = json.optString("address");
        JSONArray list = json.optJSONArray("pois");
        pois = list == null ? new JSONArray() : list;
        hasData = !address.isEmpty() || pois.length() > 0;
    }
}
