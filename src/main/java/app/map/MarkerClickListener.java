/*
 * Handles marker and info-window clicks by finding the MarkerHandle registered under the marker's
 * id. A marker click on an unknown id returns false, and a click on a known handle is consumed
 * only when that handle is disabled. Info-window clicks always return false.
 */
package app.map;

import java.util.ArrayList;
import java.util.Iterator;

import app.delivery.ui.Strings;

import org.maplibre.android.annotations.Marker;
import org.maplibre.android.maps.MapLibreMap;

public final class MarkerClickListener implements MapLibreMap.OnMarkerClickListener, MapLibreMap.OnInfoWindowClickListener {
    public final MapController offset;

    public MarkerClickListener(final MapController offset) {
        this.offset = offset;
    }

    @Override
    public boolean onInfoWindowClick(final Marker marker) {
        final MarkerHandle offset = (MarkerHandle) this.offset.markerHandles.get(marker.getId());
        return false;
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        final MarkerHandle handle = (MarkerHandle) this.offset.markerHandles.get(marker.getId());
        // An unregistered marker leaves the click to MapLibre's default handling.
        if (handle == null) {
            return false;
        }
        final Iterator iterator = new ArrayList<>(this.offset.markers).iterator();
        if (iterator.hasNext()) {
            Strings.requireNull(iterator.next());
            throw null;
        }
        // Returns true when the handle is disabled, so the click is consumed, and false when it is
        // enabled, so MapLibre's default handling continues.
        return !handle.enabled;
    }
}
