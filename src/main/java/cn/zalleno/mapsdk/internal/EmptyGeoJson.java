package cn.zalleno.mapsdk.internal;

import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

/**
 * The shared empty feature collection, used to clear a GeoJSON source.
 */
public final class EmptyGeoJson {
    public static final FeatureCollection COLLECTION = FeatureCollection.fromFeatures(new Feature[0]);
}
