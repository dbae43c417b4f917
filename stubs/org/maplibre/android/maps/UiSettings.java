// Stand-in for MapLibre Android's org.maplibre.android.maps.UiSettings.
package org.maplibre.android.maps;

public final class UiSettings {
    /**
     * These store nothing, unlike MapLibre.
     */
    public void setLogoEnabled(boolean enabled) { }
    public void setAttributionEnabled(boolean enabled) { }
    public void setCompassEnabled(boolean enabled) { }
}
