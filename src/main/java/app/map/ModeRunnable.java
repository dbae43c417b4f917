/*
 * Deferred action on a map view, chosen by mode. Mode 0 clears the active flag, and mode 1
 * refreshes the viewport unless the view is destroyed. Any other mode reapplies the last filter
 * without forcing while the view is resumed.
 */
package app.map;

import org.json.JSONObject;

public final class ModeRunnable implements Runnable {
    public final int mode;
    public final MapContainerView target;

    public ModeRunnable(MapContainerView owner, int mode) {
        this.mode = mode;
        this.target = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Unlike the other modes, this one runs even after the view is destroyed.
                target.setActive(false);
                return;
            case 1:
                MapContainerView owner = target;
                if (!owner.destroyed) {
                    owner.refreshViewport();
                }
                return;
            default:
                MapContainerView map = target;
                JSONObject filter = map.lastFilter;
                if (filter != null && map.resumed) {
                    map.applyFilter(filter, false);
                }
                return;
        }
    }
}
