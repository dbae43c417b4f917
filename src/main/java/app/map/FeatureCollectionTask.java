/*
 * Converts a map-data JSON object into a GeoJSON FeatureCollection and hands it to marker
 * preparation. call() walks the "roads", "buildings", "pois" and "waters" arrays in that order and
 * skips items flagged confidential. Every other item becomes one or more features carrying kind,
 * id, name and zoom-threshold properties. A road or building can split into several display parts,
 * and each part becomes its own feature. Each POI and each water item becomes a single feature.
 * MapController parses the result, the JSON is optionally sent to the consumer, and
 * PlaceMarkerPreparer turns the collection into call()'s return value.
 */
package app.map;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.geojson.FeatureCollection;

import app.maps.support.SdkUtils;
import display.DisplayRules;

public final class FeatureCollectionTask implements Callable {
    public final MapController controller;
    public final JSONObject mapData;
    /**
     * When true, call() hands the collection's JSON text to jsonConsumer before marker
     * preparation.
     */
    public final boolean emitJson;
    public final Consumer jsonConsumer;
    public final Map markerMap;
    /**
     * Both flags pass straight through to PlaceMarkerPreparer.prepareFeatures.
     */
    public final boolean firstPrepareFlag;
    public final boolean secondPrepareFlag;
    public final Executor executor;

    public FeatureCollectionTask(final MapController controller, final JSONObject mapData, final boolean emitJson, final GeoJsonConsumer jsonConsumer, final LinkedHashMap markerMap, final boolean firstPrepareFlag, final boolean secondPrepareFlag, final Executor executor) {
        this.controller = controller;
        this.mapData = mapData;
        this.emitJson = emitJson;
        this.jsonConsumer = jsonConsumer;
        this.markerMap = markerMap;
        this.firstPrepareFlag = firstPrepareFlag;
        this.secondPrepareFlag = secondPrepareFlag;
        this.executor = executor;
    }

    @Override
    public Object call() throws JSONException {
        final MapController controller = this.controller;
        // getClass() fails fast with NullPointerException on a null controller.
        controller.getClass();
        final JSONArray features = new JSONArray();
        final JSONObject mapData = this.mapData;
        // Null when the key is absent; it is passed to applyCategory unchanged.
        final JSONObject categoryCatalog = mapData.optJSONObject("categoryCatalog");
        final String[] kinds = { "road", "building", "poi", "water" };
        for (int i = 0; i < 4; ++i) {
            final String kind = kinds[i];
            // Array keys are plurals: "poi" reads "pois", and the other kinds append "s" ("roads",
            // "buildings", "waters"). A missing array skips that kind.
            final JSONArray items = mapData.optJSONArray(((kind.equals("poi") ? "pois" : (kind + "s"))));
            if (items != null) {
                for (int j = 0; j < items.length(); ++j) {
                    // getJSONObject and the getDouble and getJSONArray calls below throw
                    // JSONException on a malformed entry, and call() propagates it, so one bad
                    // item aborts the whole collection.
                    final JSONObject item = items.getJSONObject(j);
                    final JSONObject properties = new JSONObject();
                    // optBoolean reads a missing flag as false. A missing id reads as 0, so such
                    // items share ids like "poi-0".
                    if (!item.optBoolean("confidential")) {
                        properties.put("kind", kind).put("id", item.optLong("id")).put("name", item.optString("name"));
                        if (!kind.equals("road") && !kind.equals("building")) {
                            JSONObject geometry;
                            if (kind.equals("poi")) {
                                // The POI category defaults to "place"; a missing latitude throws
                                // JSONException.
                                SdkUtils.applyCategory(properties, item, categoryCatalog, kind, item.optString("category", "place"), item.getDouble("latitude"));
                                // GeoJSON positions are longitude first, then latitude.
                                geometry = SdkUtils.createGeometry(new JSONArray().put(item.getDouble("longitude")).put(item.getDouble("latitude")), "Point");
                            }
                            else {
                                geometry = item.getJSONObject("geometry");
                                final String waterType = item.optString("type", "water");
                                properties.put("waterType", waterType);
                                final Set zoomTypes = DisplayRules.styleKeys;
                                double minZoom;
                                // Water thresholds: river 8, lake or reservoir 10, stream or canal
                                // 13, and anything else 16, including the default "water".
                                if (waterType.equals("river")) {
                                    minZoom = 8.0;
                                }
                                else if (waterType.equals("lake") || waterType.equals("reservoir")) {
                                    minZoom = 10.0;
                                }
                                else if (waterType.equals("stream") || waterType.equals("canal")) {
                                    minZoom = 13.0;
                                }
                                else {
                                    minZoom = 16.0;
                                }
                                properties.put("minZoom", minZoom);
                            }
                            // POI and water feature ids take the form kind-id, for example
                            // "water-42".
                            features.put(new JSONObject().put("type", "Feature").put("id", (kind + "-" + item.optLong("id"))).put("geometry", geometry).put("properties", properties));
                        }
                        else {
                            // Each display part is an array of points and becomes its own feature.
                            // Without displayParts, the required "points" array is wrapped as a
                            // single part.
                            JSONArray parts = item.optJSONArray("displayParts");
                            if (parts == null) {
                                parts = new JSONArray().put(item.getJSONArray("points"));
                            }
                            for (int k = 0; k < parts.length(); ++k) {
                                final JSONArray part = parts.getJSONArray(k);
                                final JSONArray coordinates = new JSONArray();
                                for (int l = 0; l < part.length(); ++l) {
                                    final JSONObject point = part.getJSONObject(l);
                                    coordinates.put(new JSONArray().put(point.getDouble("longitude")).put(point.getDouble("latitude")));
                                }
                                // A part with no points yields no feature.
                                if (coordinates.length() != 0) {
                                    // When the class is missing, roads default to "residential"
                                    // and buildings to "yes".
                                    final String featureClass = item.optString(kind.equals("road") ? "roadClass" : "buildingClass", kind.equals("road") ? "residential" : "yes");
                                    properties.put("class", featureClass);
                                    JSONObject geometry;
                                    if (kind.equals("road")) {
                                        // A LineString needs two positions, so a one-point road
                                        // part is skipped.
                                        if (coordinates.length() < 2) {
                                            continue;
                                        }
                                        properties.put("oneWay", item.optBoolean("oneWay"));
                                        final double startLatitude = part.getJSONObject(0).getDouble("latitude");
                                        double classMinZoom;
                                        // Class thresholds: motorway, trunk, primary, secondary
                                        // and their links get 8; tertiary 12;
                                        // pedestrian_motorcycle 14; service, living_street and
                                        // track 14.5; footway, pedestrian, cycleway, steps and
                                        // path 15.5; everything else gets 14, including the
                                        // default residential.
                                        if (!SdkUtils.isAnyOf(featureClass, "motorway", "trunk", "primary", "motorway_link", "trunk_link", "primary_link") && !SdkUtils.isAnyOf(featureClass, "secondary", "secondary_link")) {
                                            if (SdkUtils.isAnyOf(featureClass, "tertiary", "tertiary_link")) {
                                                classMinZoom = 12.0;
                                            }
                                            else if (SdkUtils.isAnyOf(featureClass, "pedestrian_motorcycle")) {
                                                classMinZoom = 14.0;
                                            }
                                            else if (SdkUtils.isAnyOf(featureClass, "service", "living_street", "track")) {
                                                classMinZoom = 14.5;
                                            }
                                            else if (SdkUtils.isAnyOf(featureClass, "footway", "pedestrian", "cycleway", "steps", "path")) {
                                                classMinZoom = 15.5;
                                            }
                                            else {
                                                classMinZoom = 14.0;
                                            }
                                        }
                                        else {
                                            classMinZoom = 8.0;
                                        }
                                        final String minZoomKey = "minZoom";
                                        double sizeMeters;
                                        if (SdkUtils.isAnyOf(featureClass, "footway", "pedestrian", "cycleway", "steps", "path")) {
                                            sizeMeters = 50.0;
                                        }
                                        else {
                                            sizeMeters = 100.0;
                                        }
                                        // Takes the lower of the class threshold and DisplayRules'
                                        // value for a 50 m size (paths) or a 100 m size (other
                                        // roads) at the first point's latitude.
                                        properties.put(minZoomKey, Math.min(classMinZoom, DisplayRules.zoomForMeters(sizeMeters, startLatitude)));
                                        // nameHidden is only ever added here, never cleared.
                                        if (item.optBoolean("nameHidden")) {
                                            properties.put("nameHidden", true);
                                        }
                                        geometry = SdkUtils.createGeometry(coordinates, "LineString");
                                    }
                                    else {
                                        // For building parts, one point becomes a Point, two
                                        // points are skipped, and three or more become a Polygon.
                                        if (coordinates.length() != 1 && coordinates.length() < 3) {
                                            continue;
                                        }
                                        final double originLatitude = part.getJSONObject(0).getDouble("latitude");
                                        final double originLongitude = part.getJSONObject(0).getDouble("longitude");
                                        // Shoelace sum over degree offsets, scaled to square meters
                                        double areaSum = 0.0;
                                        // The modulo wraps the last point back to the first,
                                        // closing the ring without a repeated point. Example at
                                        // the equator: a square 0.001° on a side sums to about 2 ×
                                        // 0.001 × 0.001 × 111320 × 110540 ≈ 24610, which gives an
                                        // area near 12305 m². A one-point part sums to 0.
                                        for (int index = 0; index < part.length(); ++index) {
                                            final JSONObject current = part.getJSONObject(index);
                                            final JSONObject next = part.getJSONObject((index + 1) % part.length());
                                            areaSum = Math.cos(Math.toRadians(originLatitude)) * (((next.getDouble("latitude") - originLatitude) * (current.getDouble("longitude") - originLongitude) - (current.getDouble("latitude") - originLatitude) * (next.getDouble("longitude") - originLongitude)) * 111320.0) * 110540.0 + areaSum;
                                        }
                                        final double area = Math.abs(areaSum) / 2.0;
                                        final boolean invalidArea = Double.isInfinite(area) || Double.isNaN(area) || area <= 0.0;
                                        final String footprintKey = "footprintMinZoom";
                                        double footprintMinZoom;
                                        // Zero, NaN or infinite areas fall back to 17, and this
                                        // includes every one-point part.
                                        if (invalidArea) {
                                            footprintMinZoom = 17.0;
                                        }
                                        else {
                                            // The value is log2(cos(lat) × 78271.517 × 5 / √area),
                                            // with latitude clamped to ±80 and the result clamped
                                            // to [13.5, 19]. At the equator, 100 m² gives
                                            // log2(391357.6 / 10) ≈ 15.26. An area of about 12305
                                            // m² gives ≈ 11.8, which is raised to 13.5.
                                            footprintMinZoom = Math.max(13.5, Math.min(19.0, Math.log(Math.cos(Math.toRadians(Math.max(-80.0, Math.min(80.0, originLatitude)))) * 78271.517 * 5.0 / Math.sqrt(area)) / Math.log(2.0)));
                                        }
                                        properties.put(footprintKey, footprintMinZoom);
                                        // The building class serves as the category, looked up at
                                        // the part's first latitude.
                                        SdkUtils.applyCategory(properties, item, categoryCatalog, kind, featureClass, originLatitude);
                                        if (coordinates.length() == 1) {
                                            geometry = SdkUtils.createGeometry(coordinates.get(0), "Point");
                                        }
                                        else {
                                            // A ring is closed by appending its first position
                                            // when the first and last differ, compared by their
                                            // JSON text. A Polygon wraps the ring in an outer
                                            // array.
                                            if (!coordinates.get(0).toString().equals(coordinates.get(coordinates.length() - 1).toString())) {
                                                coordinates.put(coordinates.get(0));
                                            }
                                            geometry = SdkUtils.createGeometry(new JSONArray().put(coordinates), "Polygon");
                                        }
                                    }
                                    // Every part of one item shares the same properties object, so
                                    // each feature gets its own copy through a toString round
                                    // trip. Ids take the form kind-id-partIndex.
                                    features.put(new JSONObject().put("type", "Feature").put("id", (kind + "-" + item.optLong("id") + "-" + k)).put("geometry", geometry).put("properties", new JSONObject(properties.toString())));
                                }
                            }
                        }
                    }
                }
            }
        }
        // The features are serialized and then parsed into a MapLibre FeatureCollection by
        // MapController.parseFeatures.
        final FeatureCollection collection = MapController.parseFeatures(new JSONObject().put("type", "FeatureCollection").put("features", features).toString());
        if (this.emitJson) {
            final String json = collection.toJson();
            this.jsonConsumer.accept(json);
        }
        // Marker preparation receives the marker map, both flags, the executor and the icon
        // cache's marker art; its result is what call() returns.
        return PlaceMarkerPreparer.prepareFeatures(collection, (LinkedHashMap) this.markerMap, this.firstPrepareFlag, this.secondPrepareFlag, this.executor, controller.iconCache.loadMarkerArt());
    }
}
