/*
 * Wraps the map container so every touch takes the camera out of automatic control first. It
 * clears pendingCamera, sets zoomPending from the paused flag, records whether the gesture is
 * still moving, turns follow mode off and hides the recenter button. On a down event it also
 * cancels map transitions before passing the event on to the container.
 */
package app.delivery.ui;

import app.map.MapContainerView;
import app.map.MapController;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;

import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;
import cn.zalleno.mapsdk.internal.MotionFlags;

public final class NavigationTouchLayout extends MapContainerView {
    public final DeliveryNavigationActivity activity;

    public NavigationTouchLayout(DeliveryNavigationActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();

        activity.pendingCamera = null;

        MotionFlags motionFlags = activity.cameraState;
        activity.zoomPending = !motionFlags.paused;
        // Actions 1 and 3 are ACTION_UP and ACTION_CANCEL, so moving stays true for down and move
        // events and becomes false when the gesture ends.
        boolean isMoving = action != 1 && action != 3;
        long motionTimeMillis = SystemClock.uptimeMillis();
        motionFlags.moving = isMoving;
        // lastChangeMillis is set 5000 ms past the event time; for example, uptime 100000 gives
        // 105000.
        motionFlags.lastChangeMillis = motionTimeMillis + 5000L;

        activity.followMode = false;
        if (activity.mainView != null) {
            activity.mainView.setRecenterVisible(false);
        }

        if (action == MotionEvent.ACTION_DOWN) {
            MapController mapController = activity.mapController;
            if (mapController != null) {
                mapController.checkMainThread();
                mapController.pendingZoom = null;
                mapController.map.cancelTransitions();
            }
        }
        return super.dispatchTouchEvent(motionEvent);
    }
}
