// Stand-in for MapLibre Android's org.maplibre.android.maps.UiSettings.
package org.maplibre.android.maps;

public final class UiSettings {
    private boolean logoEnabled = true, attributionEnabled = true, compassEnabled = true;

    public void setLogoEnabled(boolean enabled) { logoEnabled = enabled; }
    public boolean isLogoEnabled() { return logoEnabled; }
    public void setAttributionEnabled(boolean enabled) { attributionEnabled = enabled; }
    public boolean isAttributionEnabled() { return attributionEnabled; }
    public void setCompassEnabled(boolean enabled) { compassEnabled = enabled; }
    public boolean isCompassEnabled() { return compassEnabled; }
}
