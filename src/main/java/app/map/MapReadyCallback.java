package app.map;

import android.os.Bundle;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.OnMapReadyCallback;
import org.maplibre.android.maps.Style;

/**
 * Once the map exists, loads an inline style whose only source, zalleno-data, starts empty. Features
 * arrive later by replacing that source's GeoJSON.
 */
public final class MapReadyCallback implements OnMapReadyCallback {
    public final MapContainerView owner;
    public final Bundle savedState;

    public MapReadyCallback(MapContainerView view, Bundle state) {
        this.owner = view;
        this.savedState = state;
    }

    @Override
    public void onMapReady(MapLibreMap maplibreMap) {
        MapContainerView view = owner;
        // The view may be destroyed before the map is ready. No style is set then.
        if (view.destroyed) {
            return;
        }
        Style.Builder styleBuilder = new Style.Builder();
        // Layers filter on feature properties. kind picks the water, building or road layers.
        // zallenoIcon and zallenoLabel name style images, and displayOpacity defaults to 1. The label
        // sort key is 100 minus priority (default 40), so priority 70 gives 30, and lower keys are
        // placed first. The source id must match the one GeoJsonUpdate writes to.
        String styleJson = "{\"version\":8,\"sources\":{\"zalleno-data\":{\"type\":\"geojson\",\"maxzoom\":22,\"tolerance\":0,\"data\":{\"type\":\"FeatureCollection\",\"features\":[]}}},\"layers\":[{\"id\":\"background\",\"type\":\"background\",\"paint\":{\"background-color\":\"#edf0f2\"}},{\"id\":\"water-fill\",\"type\":\"fill\",\"source\":\"zalleno-data\",\"filter\":[\"all\",[\"==\",\"kind\",\"water\"],[\"==\",\"$type\",\"Polygon\"]],\"paint\":{\"fill-color\":\"#b4dce9\",\"fill-outline-color\":\"#8fc6d9\"}},{\"id\":\"water-line\",\"type\":\"line\",\"source\":\"zalleno-data\",\"filter\":[\"all\",[\"==\",\"kind\",\"water\"],[\"==\",\"$type\",\"LineString\"]],\"paint\":{\"line-color\":\"#8dc9df\",\"line-width\":3}},{\"id\":\"buildings\",\"type\":\"fill\",\"source\":\"zalleno-data\",\"filter\":[\"==\",\"kind\",\"building\"],\"paint\":{\"fill-color\":\"#e2e7eb\",\"fill-outline-color\":\"#d8dfe4\"}},{\"id\":\"roads-casing\",\"type\":\"line\",\"source\":\"zalleno-data\",\"filter\":[\"==\",\"kind\",\"road\"],\"layout\":{\"line-cap\":\"round\",\"line-join\":\"round\"},\"paint\":{\"line-color\":\"#ccd4da\",\"line-width\":[\"interpolate\",[\"linear\"],[\"zoom\"],12,1.5,15,5.5,18,12]}},{\"id\":\"roads\",\"type\":\"line\",\"source\":\"zalleno-data\",\"filter\":[\"==\",\"kind\",\"road\"],\"layout\":{\"line-cap\":\"round\",\"line-join\":\"round\"},\"paint\":{\"line-color\":[\"match\",[\"get\",\"class\"],\"primary\",\"#ffffff\",\"secondary\",\"#ffffff\",\"#ffffff\"],\"line-width\":[\"interpolate\",[\"linear\"],[\"zoom\"],12,0.8,15,3.5,18,9]}},{\"id\":\"place-icons\",\"type\":\"symbol\",\"source\":\"zalleno-data\",\"filter\":[\"has\",\"zallenoIcon\"],\"layout\":{\"icon-image\":\"{zallenoIcon}\",\"icon-size\":0.8,\"icon-allow-overlap\":false,\"icon-padding\":4},\"paint\":{\"icon-opacity\":[\"coalesce\",[\"get\",\"displayOpacity\"],1]}},{\"id\":\"poi-labels\",\"type\":\"symbol\",\"source\":\"zalleno-data\",\"minzoom\":8,\"filter\":[\"has\",\"zallenoLabel\"],\"layout\":{\"icon-image\":\"{zallenoLabel}\",\"icon-anchor\":\"center\",\"icon-offset\":[0,0],\"icon-padding\":4,\"icon-allow-overlap\":false,\"symbol-sort-key\":[\"-\",100,[\"coalesce\",[\"get\",\"priority\"],40]]},\"paint\":{\"icon-opacity\":[\"coalesce\",[\"get\",\"displayOpacity\"],1]}}]}";
        styleBuilder.fromJson(styleJson);
        maplibreMap.setStyle(styleBuilder, new StyleLoadedCallback(view, maplibreMap, savedState));
    }
}
