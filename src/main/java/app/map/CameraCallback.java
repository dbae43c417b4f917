/*
 * Clears a map controller's pending zoom once a camera animation ends, whether it was cancelled or
 * finished, and only while that pending value still equals the float carried by the CameraTarget.
 * A newer zoom request that has already replaced the pending value is left alone. Both callbacks
 * do nothing after the controller is marked destroyed.
 */
package app.map;

import org.maplibre.android.maps.MapLibreMap;

public final class CameraCallback implements MapLibreMap.CancelableCallback {
    public final MapController controller;
    public final CameraTarget target;

    public CameraCallback(final MapController controller, final CameraTarget target) {
        this.controller = controller;
        this.target = target;
    }

    @Override
    public final void onCancel() {
        if (!this.controller.destroyed) {
            final CameraTarget target = this.target;
            if (target != null) {
                // The cast holds only for targets built with the MapController constructor; a
                // target built from a coordinate would throw ClassCastException here.
                final MapController mapController = (MapController) target.owner;
                final Float pendingZoom = mapController.pendingZoom;
                // pendingZoom is unboxed for the comparison: a pending 12.0 with a target of 12.0
                // is cleared, while a pending 13.0 set by a later click is kept.
                if (pendingZoom != null && pendingZoom == target.bearing) {
                    mapController.pendingZoom = null;
                }
            }
        }
    }

    @Override
    public final void onFinish() {
        if (!this.controller.destroyed) {
            final CameraTarget target = this.target;
            if (target != null) {
                final MapController mapController = (MapController) target.owner;
                final Float pendingZoom = mapController.pendingZoom;
                if (pendingZoom != null && pendingZoom == target.bearing) {
                    mapController.pendingZoom = null;
                }
            }
        }
    }
}
