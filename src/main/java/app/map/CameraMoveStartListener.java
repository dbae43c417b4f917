/*
 * When a camera move starts, a live map view records whether a user gesture caused it and
 * schedules a refresh.
 */
package app.map;

import org.maplibre.android.maps.MapLibreMap;

public final class CameraMoveStartListener implements MapLibreMap.OnCameraMoveStartedListener {
    public final MapContainerView owner;

    public CameraMoveStartListener(MapContainerView owner) {
        this.owner = owner;
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        MapContainerView view = owner;
        if (!view.destroyed) {
            // Reason 1 is MapLibre's gesture reason, so moves started by the API or by animations
            // leave the view inactive.
            view.setActive(reason == 1);
            view.scheduleRefresh();
        }
    }
}
