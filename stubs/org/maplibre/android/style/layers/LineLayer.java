// Stand-in for MapLibre Android's org.maplibre.android.style.layers.LineLayer.
package org.maplibre.android.style.layers;

public class LineLayer extends Layer {
    /**
     * MapLibre uses getSourceId() instead.
     */
    public final String sourceId;

    public LineLayer(String layerId, String sourceId) {
        super(layerId);
        this.sourceId = sourceId;
    }
}
