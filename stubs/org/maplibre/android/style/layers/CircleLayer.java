// Stand-in for MapLibre Android's org.maplibre.android.style.layers.CircleLayer.
package org.maplibre.android.style.layers;

public class CircleLayer extends Layer {
    /**
     * MapLibre offers this through getSourceId().
     */
    public final String sourceId;

    public CircleLayer(String layerId, String sourceId) {
        super(layerId);
        this.sourceId = sourceId;
    }
}
