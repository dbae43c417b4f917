/*
 * Folds a previously fetched map data object into a new one, layer by layer, matching features by
 * their id string. mergeInto changes and returns fetched. itemBounds derives a feature's lon/lat
 * box from one of three shapes, using coordinates to walk nested GeoJSON arrays and extend to grow
 * the box.
 */
package app.tiles;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Merges a fetched map data result over the previous one. */
public final class TileMerger {
    private TileMerger() {
    }

    /**
     * The fetched blocks merged over the previous result: previous features that the fetched
     * result lacks are kept when they touch viewBounds.
     */
    public static JSONObject mergeInto(JSONObject previous, JSONObject fetched, double[] viewBounds) throws JSONException {
        // With no previous result, fetched is returned unchanged.
        if (previous == null) return fetched;
        for (String layer : new String[] { "roads", "buildings", "pois", "waters" }) {
            JSONArray old = previous.optJSONArray(layer);
            if (old == null) continue;
            JSONArray items = fetched.optJSONArray(layer);
            // A layer present only in previous gets an empty array in fetched, so kept features
            // have somewhere to go.
            if (items == null) fetched.put(layer, items = new JSONArray());
            HashSet<String> ids = new HashSet<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Items without an id all map to "", so one id-less fetched item hides every
                // id-less old item.
                if (item != null) ids.add(item.optString("id"));
            }
            for (int i = 0; i < old.length(); i++) {
                JSONObject item = old.optJSONObject(i);
                if (item == null || ids.contains(item.optString("id"))) continue;
                double[] b = itemBounds(item);
                // Overlap is tested on closed intervals, and an old item with no derivable bounds
                // is dropped.
                if (b != null && b[0] <= viewBounds[2] && b[2] >= viewBounds[0] && b[1] <= viewBounds[3] && b[3] >= viewBounds[1])
                    items.put(item);
            }
        }
        return fetched;
    }

    /** Bounds of an item's latitude/longitude, points or GeoJSON geometry, or null. */
    public static double[] itemBounds(JSONObject item) {
        if (item == null) return null;
        // The box starts inverted so the first point sets all four values. If no point is added,
        // b[0] stays above b[2] and null is returned.
        double[] b = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
        if (item.has("latitude")) {
            extend(b, item.optDouble("longitude"), item.optDouble("latitude"));
        } else if (item.has("points")) {
            JSONArray points = item.optJSONArray("points");
            for (int i = 0; points != null && i < points.length(); i++) {
                JSONObject p = points.optJSONObject(i);
                if (p != null) extend(b, p.optDouble("longitude"), p.optDouble("latitude"));
            }
        } else {
            JSONObject geometry = item.optJSONObject("geometry");
            if (geometry != null) coordinates(b, geometry.optJSONArray("coordinates"));
        }
        return b[0] > b[2] ? null : b;
    }

    static void coordinates(double[] b, JSONArray array) {
        if (array == null) return;
        // An array whose first element is not an array is read as a position [lon, lat]; deeper
        // arrays such as rings and polygons recurse.
        if (array.optJSONArray(0) == null) {
            extend(b, array.optDouble(0), array.optDouble(1));
            return;
        }
        for (int i = 0; i < array.length(); i++) coordinates(b, array.optJSONArray(i));
    }

    static void extend(double[] b, double x, double y) {
        b[0] = Math.min(b[0], x);
        b[1] = Math.min(b[1], y);
        b[2] = Math.max(b[2], x);
        b[3] = Math.max(b[3], y);
    }
}
