// Stand-in for MapLibre Android's org.maplibre.android.offline.OfflineRegionError (type only).
package org.maplibre.android.offline;

public class OfflineRegionError {
}
