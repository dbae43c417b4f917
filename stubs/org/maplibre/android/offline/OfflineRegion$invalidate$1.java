// Stand-in for MapLibre Android's R8 lambda class OfflineRegion$invalidate$1.
package org.maplibre.android.offline;

public class OfflineRegion$invalidate$1 {
    public static void b(OfflineRegion region, OfflineRegion.OfflineRegionInvalidateCallback callback) {
        callback.onInvalidate();
    }
}
