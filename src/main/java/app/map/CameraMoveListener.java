/*
 * Reacts to every camera movement frame, and kind decides how target is cast. Kind 0 makes a
 * MapContainerView schedule a refresh. Kind 1 makes a live MapController walk its marker handles
 * and then update the navigation compass and car marker. Any other kind redraws a ScaleBarView.
 * The controller branch repeats the idle listener's compass update, so the compass tracks the
 * camera during a move as well as when it stops.
 */
package app.map;

import app.delivery.ui.NavigationEventListener;
import app.map.model.CameraState;
import app.map2.ScaleBarView;
import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;

import java.util.Iterator;

import org.maplibre.android.maps.MapLibreMap;

public final class CameraMoveListener implements MapLibreMap.OnCameraMoveListener {
    public final Object target;
    public final int kind;

    public CameraMoveListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onCameraMove() {
        switch (kind) {
            case 0:
                ((MapContainerView) target).scheduleRefresh();
                return;
            case 1:
                MapController mapController = (MapController) target;
                if (!mapController.destroyed) {
                    Iterator<MarkerHandle> it = mapController.markerHandles.values().iterator();
                    while (it.hasNext()) {
                        MarkerHandle handle = it.next();
                        handle.getClass();
                    }
                    NavigationEventListener gestureListener = mapController.gestureListener;
                    if (gestureListener != null) {
                        CameraState navigationState = mapController.getCameraPosition();
                        DeliveryNavigationActivity navigationActivity = gestureListener.activity;
                        // Same counter-rotation as on idle: a bearing of 45 degrees gives a button
                        // rotation of -45.
                        navigationActivity.mainView.compassButton.setRotation(-navigationState.bearing);
                        DeliveryNavigationActivity.updateCarMarker(navigationActivity);
                    }
                }
                return;
            default:
                ((ScaleBarView) target).invalidate();
                return;
        }
    }
}
