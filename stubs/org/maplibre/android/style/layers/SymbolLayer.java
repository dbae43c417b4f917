// Stand-in for MapLibre Android's org.maplibre.android.style.layers.SymbolLayer.
package org.maplibre.android.style.layers;

public class SymbolLayer extends Layer {
    /**
     * MapLibre offers this through getSourceId().
     */
    public final String sourceId;

    public SymbolLayer(String layerId, String sourceId) {
        super(layerId);
        this.sourceId = sourceId;
    }
}
