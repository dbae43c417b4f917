/*
 * Builds a map view from the given options and, once its lifecycle onCreate is forwarded, hands
 * the map to UiSettingsDisabler as soon as it is ready.
 */
package app.map2;

import android.content.Context;
import android.os.Bundle;

import org.maplibre.android.maps.MapLibreMapOptions;
import org.maplibre.android.maps.MapView;

/**
 * 地图异步就绪后关闭Logo和归因控件的MapView。
 */
public final class QuietMapView extends MapView {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is registered here rather than in the constructor, so hosts that never forward
        // onCreate keep the default controls.
        getMapAsync(new UiSettingsDisabler());
    }

    public QuietMapView(Context context, MapLibreMapOptions options) {
        super(context, options);
    }
}
