// Stand-in for MapLibre Android's org.maplibre.android.maps.MapLibreMapOptions.
package org.maplibre.android.maps;

import android.content.Context;

public final class MapLibreMapOptions {
    public static MapLibreMapOptions createFromAttributes(Context context) {
        return new MapLibreMapOptions();
    }

    /**
     * Setters drop their argument; MapLibre's options keep it.
     */
    public MapLibreMapOptions textureMode(boolean enabled) { return this; }
    public MapLibreMapOptions logoEnabled(boolean enabled) { return this; }
    public MapLibreMapOptions attributionEnabled(boolean enabled) { return this; }
}
