// Stand-in for MapLibre Android's org.maplibre.android.offline.OfflineManager (types and the R8
// lambda body DispatchTask names; the app uses no offline regions).
package org.maplibre.android.offline;

public class OfflineManager {
    public interface GetOfflineRegionCallback {
        void onRegionNotFound();
    }

    public interface MergeOfflineRegionsCallback {
        void onError(String error);
    }

    public static void b(MergeOfflineRegionsCallback callback, String error) {
        callback.onError(error);
    }
}
