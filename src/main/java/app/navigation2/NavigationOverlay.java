/*
 * Holds the floating overlay view, its child views and a bitmap, with the context kept as the
 * application context. dismiss removes the view through WindowManager and clears every view
 * reference.
 */
package app.navigation2;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.location.DispatchRunnable;

import java.util.HashMap;

public final class NavigationOverlay {
    public final Context appContext;
    public String currentText;
    public final HashMap cache;
    public TextView titleView;
    public ImageView iconView;
    public final Runnable dismissAction;
    public TextView subtitleView;
    public ImageView arrowView;
    public View overlayView;
    public Bitmap bitmap;

    public NavigationOverlay(Context appContext, DispatchRunnable dismissAction) {
        currentText = "";
        this.cache = new HashMap<>();
        this.appContext = appContext.getApplicationContext();
        this.dismissAction = dismissAction;
    }

    public final void dismiss() {
        // The text is reset even when no view is attached, so dismiss can be called repeatedly.
        this.currentText = "";
        if (this.overlayView == null) {
            return;
        }
        try {
            // WindowManager.removeView throws if the view is not attached. The exception is
            // swallowed so the references below are still cleared.
            this.appContext.getSystemService(WindowManager.class).removeView(this.overlayView);
        } catch (RuntimeException e) {
        }

        this.overlayView = null;
        this.titleView = null;
        this.subtitleView = null;
        this.iconView = null;
        this.arrowView = null;
    }

}
