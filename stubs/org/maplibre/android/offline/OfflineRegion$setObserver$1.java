// Stand-in for MapLibre Android's R8 lambda class OfflineRegion$setObserver$1.
package org.maplibre.android.offline;

public class OfflineRegion$setObserver$1 {
    public static void a(OfflineRegion.OfflineRegionObserver observer, long limit) {
        observer.mapboxTileCountLimitExceeded(limit);
    }

    public static void b(OfflineRegion.OfflineRegionObserver observer, OfflineRegionError error) {
        observer.onError(error);
    }

    public static void c(OfflineRegion.OfflineRegionObserver observer, OfflineRegionStatus status) {
        observer.onStatusChanged(status);
    }
}
