/*
 * Long-press listener that projects the pressed coordinate to screen space and walks the
 * controller's marker handles, calling only getClass() on each. It then returns false.
 */
package app.map;

import java.util.Iterator;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;

public final class MapLongClickListener implements MapLibreMap.OnMapLongClickListener {
    public final MapController controller;
    public final MapLibreMap map;

    public MapLongClickListener(final MapController controller, final MapLibreMap map, final float scale) {
        this.controller = controller;
        this.map = map;
    }

    @Override
    public final boolean onMapLongClick(final LatLng latLng) {
        final MapController controller = this.controller;
        controller.getClass();
        this.map.getProjection().toScreenLocation(latLng);
        final Iterator<MarkerHandle> iterator = controller.markerHandles.values().iterator();
        while (iterator.hasNext()) {
            iterator.next().getClass();
        }
        // Always false, so MapLibre treats every long click as not consumed.
        return false;
    }
}
