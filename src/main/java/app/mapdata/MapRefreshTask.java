/*
 * One Runnable on the main handler with two modes. Mode 0 requests tiles every 15 seconds and
 * stops rescheduling once the view is inactive or closed; any other mode waits until 1.2 seconds
 * have passed since the last move, then clears pendingFetch and saves a snapshot.
 */
package app.mapdata;

import android.os.SystemClock;

public final class MapRefreshTask implements Runnable {
    public final int mode;
    public final OfflineRoadCache mapView;

    public MapRefreshTask(
            OfflineRoadCache mapView,
            int mode
    ) {
        this.mode = mode;
        this.mapView = mapView;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0: {
                OfflineRoadCache mapView = this.mapView;
                if (!mapView.active || mapView.closed) {
                    return;
                }
                mapView.requestTiles();
                mapView.mainHandler.postDelayed(this, 15000L);
                return;
            }
            default:
                long idle = SystemClock.elapsedRealtime() - this.mapView.lastMoveTime;
                if (idle < 1200L) {
                    // Reposts for only the remaining time and checks again, since lastMoveTime may
                    // move on; with 500 ms idle it waits 700 ms more.
                    this.mapView.mainHandler.postDelayed(this, 1200L - idle);
                    return;
                }
                OfflineRoadCache mapView2 = this.mapView;
                mapView2.pendingFetch = false;
                mapView2.saveSnapshot();
                return;
        }
    }
}
