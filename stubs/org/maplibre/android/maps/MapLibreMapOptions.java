// Stand-in for MapLibre Android's org.maplibre.android.maps.MapLibreMapOptions.
package org.maplibre.android.maps;

import android.content.Context;

public final class MapLibreMapOptions {
    private boolean textureMode, logoEnabled = true, attributionEnabled = true;

    public static MapLibreMapOptions createFromAttributes(Context context) {
        return new MapLibreMapOptions();
    }

    public MapLibreMapOptions textureMode(boolean enabled) { textureMode = enabled; return this; }
    public MapLibreMapOptions logoEnabled(boolean enabled) { logoEnabled = enabled; return this; }
    public MapLibreMapOptions attributionEnabled(boolean enabled) { attributionEnabled = enabled; return this; }
    public boolean getTextureMode() { return textureMode; }
    public boolean getLogoEnabled() { return logoEnabled; }
    public boolean getAttributionEnabled() { return attributionEnabled; }
}
