/*
 * Runs one deferred callback, chosen by kind. Kind 0 refreshes progress on a
 * NavigationForegroundService. Any other kind casts target to an offline-region observer and
 * passes it, together with sessionId, to OfflineRegion$setObserver$1.a.
 */
package app.navigation2;

import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import org.maplibre.android.offline.OfflineRegion;
import org.maplibre.android.offline.OfflineRegion$setObserver$1;

public final class DeferredCallback implements Runnable {
    public final int kind;
    public final Object target;
    public final long sessionId;

    public DeferredCallback(Object target, long sessionId, int kind) {
        this.kind = kind;
        this.target = target;
        this.sessionId = sessionId;
    }

    public void run() {
        switch (kind) {
            case 0:
                NavigationForegroundService service =
                        (NavigationForegroundService) target;
                // The progress refresh runs only while the service is still navigating the same
                // session. A callback queued for an earlier session finds a different sessionId
                // and does nothing.
                if (service.navigating && service.sessionId == sessionId) {
                    service.updateProgress();
                }
                break;
            default:
                // 把进度回调转交给离线区域观察者
                OfflineRegion$setObserver$1.a((OfflineRegion.OfflineRegionObserver) target, sessionId);
                break;
        }
    }
}
