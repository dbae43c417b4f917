// Stand-in for MapLibre Android's org.maplibre.android.style.sources.GeoJsonSource: keeps the
// GeoJSON last set on it.
package org.maplibre.android.style.sources;

import org.maplibre.geojson.FeatureCollection;

public class GeoJsonSource extends Source {
    private String geoJson;

    public GeoJsonSource(String id, String geoJson) {
        super(id);
        this.geoJson = geoJson;
    }

    public void setGeoJson(String json) {
        geoJson = json;
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        geoJson = featureCollection.toJson();
    }

    public String getGeoJson() {
        return geoJson;
    }
}
