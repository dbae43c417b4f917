// Stand-in for MapLibre Android's org.maplibre.android.style.layers.FillLayer.
package org.maplibre.android.style.layers;

public class FillLayer extends Layer {
    /**
     * MapLibre uses getSourceId() instead.
     */
    public final String sourceId;

    public FillLayer(String layerId, String sourceId) {
        super(layerId);
        this.sourceId = sourceId;
    }
}
