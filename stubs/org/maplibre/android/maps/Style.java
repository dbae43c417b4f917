// Stand-in for MapLibre Android's org.maplibre.android.maps.Style: parses the style JSON into its
// sources and layers.
package org.maplibre.android.maps;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;

public class Style {
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final Map<String, Layer> layers = new LinkedHashMap<>();

    Style(String json) {
        try {
            JSONObject style = new JSONObject(json);
            JSONObject sourceSpecs = style.optJSONObject("sources");
            if (sourceSpecs != null) {
                for (Iterator<String> ids = sourceSpecs.keys(); ids.hasNext(); ) {
                    String id = ids.next();
                    JSONObject spec = sourceSpecs.getJSONObject(id);
                    sources.put(id, "geojson".equals(spec.optString("type"))
                            ? new GeoJsonSource(id, String.valueOf(spec.opt("data")))
                            : new Source(id));
                }
            }
            JSONArray layerSpecs = style.optJSONArray("layers");
            for (int i = 0; layerSpecs != null && i < layerSpecs.length(); i++) {
                JSONObject spec = layerSpecs.getJSONObject(i);
                String id = spec.getString("id");
                String source = spec.optString("source", null);
                layers.put(id, switch (spec.getString("type")) {
                    case "fill" -> new FillLayer(id, source);
                    case "line" -> new LineLayer(id, source);
                    case "symbol" -> new SymbolLayer(id, source);
                    case "circle" -> new CircleLayer(id, source);
                    // Other types become a plain Layer here, whereas MapLibre makes typed layers
                    // such as background or raster.
                    default -> new Layer(id);
                });
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid style JSON", e);
        }
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    public Layer getLayer(String id) {
        return layers.get(id);
    }

    /**
     * Images are discarded here; MapLibre adds them to the style for icon use.
     */
    public void addImage(String name, Bitmap image) {
    }

    public void removeImage(String name) {
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        private String json;

        public Builder fromJson(String styleJson) {
            json = styleJson;
            return this;
        }

        Style build() {
            return new Style(json);
        }
    }
}
