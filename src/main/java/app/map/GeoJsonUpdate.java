/*
 * Applies serialized GeoJSON to the zalleno-data source on the main thread, but only if the result
 * is still current. The view must be live and resumed, its revision must equal token, and its
 * lastFilter must be the very object passed as data. A controller with a redraw pending skips the
 * update, and GeoJSON equal to the last one applied is not set again.
 */
package app.map;

import org.json.JSONObject;
import org.maplibre.android.style.sources.GeoJsonSource;

public final class GeoJsonUpdate implements Runnable {
    public final MapContainerView map;
    public final long token;
    public final JSONObject data;
    public final String geoJson;
    public final boolean merge;

    public GeoJsonUpdate(MapContainerView map, long token, JSONObject data, String geoJson, boolean merge) {
        this.map = map;
        this.token = token;
        this.data = data;
        this.geoJson = geoJson;
        this.merge = merge;
    }

    @Override
    public final void run() {
        MapContainerView latest = map;
        // data is compared by identity, so a newer filter object that is equal in content still
        // discards this result.
        if (latest.destroyed || !latest.resumed || latest.revision != token || latest.lastFilter != data) {
            return;
        }
        MapController mapController = latest.map;
        if (mapController == null || mapController.pendingRedraw) {
            return;
        }
        mapController.checkMainThread();
        if (mapController.pendingRedraw) {
            return;
        }
        // pendingLabel holds the last GeoJSON string set, so an unchanged string resets neither
        // the source nor the filters.
        if (!geoJson.equals(mapController.pendingLabel)) {
            ((GeoJsonSource) mapController.map.getStyle().getSource("zalleno-data")).setGeoJson(geoJson);
            mapController.pendingLabel = geoJson;
            mapController.updateFilters();
        }
        // OR-assignment means a merge request stays set even after a later update that does not
        // merge.
        mapController.dirty |= merge;
    }
}
