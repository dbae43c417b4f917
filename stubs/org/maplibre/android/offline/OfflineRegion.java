// Stand-in for MapLibre Android's org.maplibre.android.offline.OfflineRegion (types only).
package org.maplibre.android.offline;

public class OfflineRegion {
    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();
    }

    public interface OfflineRegionInvalidateCallback {
        void onInvalidate();
    }

    public interface OfflineRegionUpdateMetadataCallback {
        void onError(String error);
    }
}
