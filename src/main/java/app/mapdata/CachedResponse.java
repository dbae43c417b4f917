package app.mapdata;

import org.json.JSONObject;

/** A detail tile response kept in the feature cache; timestamp is elapsedRealtime. */
public final class CachedResponse {
    public final JSONObject json;
    public final long timestamp;
    /** Estimated size in bytes, at two bytes per payload character. */
    public final int size;

    public CachedResponse(JSONObject json, long timestamp) {
        this.json = json;
        this.timestamp = timestamp;
        this.size = json.toString().length() * 2;
    }
}
