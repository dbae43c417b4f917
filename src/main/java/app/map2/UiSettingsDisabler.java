/*
 * A map-ready callback that switches off the map's logo and attribution controls; QuietMapView
 * registers it from onCreate.
 */
package app.map2;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.OnMapReadyCallback;

public final class UiSettingsDisabler implements OnMapReadyCallback {

    @Override
    public final void onMapReady(MapLibreMap map) {
        map.getUiSettings().setLogoEnabled(false);
        map.getUiSettings().setAttributionEnabled(false);
    }
}
