/*
 * Handle for one entry in manager.subscriptions. Closing it removes that entry, and when it was
 * the last entry it stops the shared LocationTracker, so the tracker keeps running while any
 * subscription is open.
 */
package app.delivery.ui;

import app.location.LocationTracker;

import cn.zalleno.mapsdk.internal.MarkerOptions2;

import java.util.LinkedHashSet;

//实现定位订阅句柄，调用方通过它来停止接收定位更新。
public final class LocationSubscription implements AutoCloseable {
    public final MarkerOptions2 manager;
    public final TimedLocationListener listener;
    public boolean closed;

    public LocationSubscription(MarkerOptions2 manager, TimedLocationListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void close() {
        MarkerOptions2.checkMainThread();
        // A second close returns here, so the removal and the stop check run once.
        if (closed) return;
        closed = true;
        ((LinkedHashSet) manager.subscriptions).remove(this);
        if (((LinkedHashSet) manager.subscriptions).isEmpty()) {
            ((LocationTracker) manager.tracker).stop();
        }
    }
}
