/*
 * Listens for view layout changes and, unless the controller is destroyed, walks every marker
 * handle in the controller's handle map. The per-handle step is only a getClass() call, so its
 * only effect is a NullPointerException on a null handle.
 */
package app.map;

import android.view.View;

import java.util.Iterator;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final MapController run;

    public LayoutChangeListener(final MapController run) {
        this.run = run;
    }

    @Override
    public final void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
        final MapController run = this.run;
        if (!run.destroyed) {
            final Iterator<MarkerHandle> iterator = run.markerHandles.values().iterator();
            while (iterator.hasNext()) {
                iterator.next().getClass();
            }
        }
    }
}
