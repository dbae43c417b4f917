// Stand-in for MapLibre Android's R8 lambda class OfflineRegion$delete$1.
package org.maplibre.android.offline;

public class OfflineRegion$delete$1 {
    public static void a(OfflineRegion region, OfflineRegion.OfflineRegionDeleteCallback callback) {
        callback.onDelete();
    }
}
