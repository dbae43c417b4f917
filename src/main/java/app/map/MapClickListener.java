/*
 * Turns a map tap into a GeoPoint and, when the controller has a tap handler, passes that point to
 * the handler's picker as the new selection with a null second argument. The return value reports
 * whether a handler was present, which tells MapLibre whether the click was consumed.
 */
package app.map;

import cn.zalleno.runnerdemo.PlacePickerActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;

import app.delivery.ui.Strings;
import app.map.model.GeoPoint;
import app.picker.MapTapHandler;

public final class MapClickListener implements MapLibreMap.OnMapClickListener {
    public final MapController controller;

    public MapClickListener(final MapController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onMapClick(final LatLng latLng) {
        final MapController controller = this.controller;
        controller.getClass();
        // Latitude comes first in the GeoPoint, copied from the MapLibre coordinate.
        final GeoPoint geoPoint = new GeoPoint(latLng.getLatitude(), latLng.getLongitude());
        final Iterator iterator = new ArrayList<>(controller.markers).iterator();
        if (iterator.hasNext()) {
            Strings.requireNull(iterator.next());
            throw null;
        }
        final MapTapHandler overlayManager = controller.overlayManager;
        if (overlayManager != null) {
            final int zero = PlacePickerActivity.RESERVED;
            overlayManager.picker.applySelection(geoPoint, null);
        }
        // True only when a tap handler exists, so MapLibre keeps its own click handling otherwise.
        return controller.overlayManager != null;
    }
}
