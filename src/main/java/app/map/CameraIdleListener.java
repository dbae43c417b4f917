/*
 * Reacts to the map camera coming to rest, and kind decides how target is read: 0 treats it as a
 * MapContainerView, and any other value treats it as a MapController. Both paths do nothing once
 * their target is destroyed. The view path clears the active flag and refreshes the viewport. The
 * controller path reapplies theme and filters. Then, if a gesture listener is attached, it turns
 * the navigation compass against the camera bearing and refreshes the car marker.
 */
package app.map;

import app.delivery.ui.NavigationEventListener;
import app.delivery.ui.Strings;
import app.map.model.CameraState;
import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.maplibre.android.maps.MapLibreMap;

public final class CameraIdleListener implements MapLibreMap.OnCameraIdleListener {
    /**
     * Chooses the branch in onCameraIdle; the cast of target must agree with it or onCameraIdle
     * throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    public CameraIdleListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onCameraIdle() {
        switch (kind) {
            case 0:
                MapContainerView view = (MapContainerView) target;
                if (!view.destroyed) {
                    // Passing false ends the gesture-driven state that CameraMoveStartListener
                    // sets to true when a user gesture starts a move.
                    view.setActive(false);
                    view.refreshViewport();
                }
                return;
            default:
                MapController controller = (MapController) target;
                if (!controller.destroyed) {
                    controller.updateTheme(false);
                    controller.updateFilters();
                    ArrayList<Object> marks = new ArrayList<>(controller.markers);
                    Iterator<Object> it = marks.iterator();
                    if (it.hasNext()) {
                        Strings.requireNull(it.next());
                        throw null;
                    }
                    NavigationEventListener gestureListener = controller.gestureListener;
                    if (gestureListener != null) {
                        CameraState navigationState = controller.getCameraPosition();
                        DeliveryNavigationActivity navigationActivity = gestureListener.activity;
                        // The negated bearing counter-rotates the compass so it keeps pointing
                        // north: a camera bearing of 90 degrees rotates the button to -90.
                        navigationActivity.mainView.compassButton.setRotation(-navigationState.bearing);
                        DeliveryNavigationActivity.updateCarMarker(navigationActivity);
                    }
                }
                return;
        }
    }
}
