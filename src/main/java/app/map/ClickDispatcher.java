/*
 * Routes a view click to one of three behaviors picked by the stored action code, casting the
 * target and argument to whatever that behavior needs. Code 0 steps a MapController's zoom by one
 * level and animates to it. Code 1 flips a boolean read from a supplier and hands it to a
 * consumer. Any other code runs a Runnable for a MainActivity and shows a failure's message on
 * screen.
 */
package app.map;

import android.view.View;

import cn.zalleno.runnerdemo.MainActivity;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class ClickDispatcher implements View.OnClickListener {
    public final int action;
    public final Object target;
    public final Object argument;

    public ClickDispatcher(final Object target, final int action, final Object argument) {
        this.action = action;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onClick(final View view) {
        final int action = this.action;
        final Object target = this.target;
        final Object argument = this.argument;
        switch (action) {
            default: {
                final int zero = MainActivity.ZERO;
                final MainActivity mainActivity = (MainActivity) target;
                // getClass() makes a null target fail here with NullPointerException before the
                // Runnable runs.
                mainActivity.getClass();
                try {
                    ((Runnable) argument).run();
                }
                catch (RuntimeException ex) {
                    // The message goes into the activity's state and render() redraws, so a
                    // failing action shows up as text instead of propagating. A RuntimeException
                    // without a message stores null.
                    mainActivity.state.errorMessage = ex.getMessage();
                    mainActivity.render();
                }
                break;
            }
            // Passes the negation of the supplier's current value, so each click flips the
            // consumer's boolean.
            case 1: {
                ((Consumer) target).accept(!Boolean.valueOf(((BooleanSupplier) argument).getAsBoolean()));
                return;
            }
            case 0: {
                final MapController mapController = (MapController) target;
                mapController.getClass();
                float step;
                // Any argument other than exactly "+" zooms out, and a non-String argument throws
                // ClassCastException.
                if (((String) argument).equals("+")) {
                    step = 1.0f;
                }
                else {
                    step = -1.0f;
                }
                final Float pendingZoom = mapController.pendingZoom;
                float currentZoom;
                // Starting from the pending zoom lets rapid clicks add up: at zoom 10 the first
                // "+" targets 11, and a second "+" before that animation ends targets 12 rather
                // than 11 again.
                if (pendingZoom == null) {
                    currentZoom = (float) mapController.map.getCameraPosition().zoom;
                }
                else {
                    currentZoom = pendingZoom;
                }
                // Clamped to the controller's limits: with maxZoom 20 and a current zoom of 19.6,
                // the sum 20.6 becomes 20.
                final float targetZoom = Math.max(mapController.minZoom, Math.min(mapController.maxZoom, currentZoom + step));
                final CameraMove cameraUpdate2 = new CameraMove(null, Float.valueOf(targetZoom));
                // The target zoom travels in the CameraTarget, so CameraCallback clears
                // pendingZoom only if it still holds this value when the 300 ms animation ends.
                final CameraTarget cameraTarget = new CameraTarget(mapController, targetZoom);
                mapController.animateCamera(cameraUpdate2, 300L, cameraTarget);
                mapController.pendingZoom = targetZoom;
                break;
            }
        }
    }
}
