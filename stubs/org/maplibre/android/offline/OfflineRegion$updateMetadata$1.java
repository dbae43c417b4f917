// Stand-in for MapLibre Android's R8 lambda class OfflineRegion$updateMetadata$1.
package org.maplibre.android.offline;

public class OfflineRegion$updateMetadata$1 {
    public static void b(OfflineRegion.OfflineRegionUpdateMetadataCallback callback, String error) {
        callback.onError(error);
    }
}
