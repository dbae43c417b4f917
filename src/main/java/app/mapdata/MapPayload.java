/*
 * Holds an immutable rendered map snapshot. `hasDetails` is derived from whether `roadHashes` has
 * entries, and `ApplyDataTask` uses it to apply separate publish rules to detail and non-detail
 * payloads.
 */
package app.mapdata;

import java.util.Map;

import org.json.JSONObject;

/** Immutable renderable map snapshot assembled from cached tile responses. */
public final class MapPayload {
        public final String key;
        public final double[] bounds;
        public final long timestamp;
        public final JSONObject data;
        public final Map roadHashes;
        public final Map detailHashes;
        public final boolean hasDetails;

        public MapPayload(String key, double[] bounds, long timestamp, JSONObject data, Map roadHashes, Map detailHashes) {
                this.key=key;
                this.bounds=bounds;
                this.timestamp=timestamp;
                this.data=data;
                this.roadHashes=roadHashes;
                this.detailHashes=detailHashes;
                // `roadHashes` must be non-null. Both maps are stored as given, not copied.
                hasDetails=!roadHashes.isEmpty();
        }

}
