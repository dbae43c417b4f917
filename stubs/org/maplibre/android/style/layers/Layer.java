// Stand-in for MapLibre Android's org.maplibre.android.style.layers.Layer: keeps its paint/layout
// properties (by style-spec name) and its filter.
package org.maplibre.android.style.layers;

import java.util.LinkedHashMap;
import java.util.Map;

import org.maplibre.android.style.expressions.Expression;

public class Layer {
    private final String id;
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private Expression filter;

    public Layer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) properties.put(value.name, value.value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setFilter(Expression filter) {
        this.filter = filter;
    }

    public Expression getFilter() {
        return filter;
    }
}
