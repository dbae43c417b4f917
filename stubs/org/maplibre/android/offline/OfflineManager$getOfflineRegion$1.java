// Stand-in for MapLibre Android's R8 lambda class OfflineManager$getOfflineRegion$1.
package org.maplibre.android.offline;

public class OfflineManager$getOfflineRegion$1 {
    public static void b(OfflineManager manager, OfflineManager.GetOfflineRegionCallback callback) {
        callback.onRegionNotFound();
    }
}
