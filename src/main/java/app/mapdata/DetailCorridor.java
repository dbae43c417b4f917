package app.mapdata;

import java.util.ArrayList;

import app.tiles.TileMerger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A route corridor (polyline of {lon, lat} points plus a margin in metres) that restricts which
 * detail tiles are loaded and which detail features are drawn. Without points it covers nothing
 * and apply leaves the payload as it is.
 */
public final class DetailCorridor {
    public final ArrayList<double[]> points = new ArrayList<>();
    public double margin = 120.0;

    /** True when the bbox lies within marginMeters of the corridor line. */
    public boolean covers(double minX, double minY, double maxX, double maxY, double marginMeters) {
        double dy = marginMeters / 110540.0;
        double dx = marginMeters / (111320.0 * Math.cos(Math.toRadians((minY + maxY) * 0.5)));
        double x0 = minX - dx, y0 = minY - dy, x1 = maxX + dx, y1 = maxY + dy;
        for (int i = 0; i < points.size(); i++) {
            double[] a = points.get(i);
            double[] b = points.get(Math.min(i + 1, points.size() - 1));
            // Clip the segment against the expanded box (Liang-Barsky).
            double t0 = 0, t1 = 1, ex = b[0] - a[0], ey = b[1] - a[1];
            double[] p = { -ex, ex, -ey, ey };
            double[] q = { a[0] - x0, x1 - a[0], a[1] - y0, y1 - a[1] };
            boolean inside = true;
            for (int k = 0; k < 4 && inside; k++) {
                if (p[k] == 0) inside = q[k] >= 0;
                else if (p[k] < 0) t0 = Math.max(t0, q[k] / p[k]);
                else t1 = Math.min(t1, q[k] / p[k]);
            }
            if (inside && t0 <= t1) return true;
        }
        return false;
    }

    /** Drops buildings, POIs, waters and areas that lie outside the corridor; roads are kept. */
    public JSONObject apply(JSONObject payload) throws JSONException {
        if (points.isEmpty()) return payload;
        for (String layer : new String[] { "buildings", "pois", "waters", "areas" }) {
            JSONArray items = payload.optJSONArray(layer);
            if (items == null) continue;
            JSONArray kept = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                double[] b = TileMerger.itemBounds(items.optJSONObject(i));
                if (b == null || covers(b[0], b[1], b[2], b[3], margin)) kept.put(items.get(i));
            }
            payload.put(layer, kept);
        }
        return payload;
    }
}
