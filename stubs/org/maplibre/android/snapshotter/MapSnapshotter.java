// Stand-in for MapLibre Android's org.maplibre.android.snapshotter.MapSnapshotter (the R8 lambda
// bodies DispatchTask names; the app takes no snapshots, so they have nothing to deliver to).
package org.maplibre.android.snapshotter;

public class MapSnapshotter {
    public static void a(MapSnapshotter snapshotter, String error) {
    }

    public static void b(MapSnapshotter snapshotter, MapSnapshot snapshot) {
    }
}
