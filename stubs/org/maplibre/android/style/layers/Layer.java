// Stand-in for MapLibre Android's org.maplibre.android.style.layers.Layer.
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

public class Layer {
    private final String id;

    public Layer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Properties and filters are dropped, unlike MapLibre.
     */
    public void setProperties(PropertyValue<?>... values) {
    }

    public void setFilter(Expression filter) {
    }
}
