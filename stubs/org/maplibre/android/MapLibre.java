// Stand-in for MapLibre Android's org.maplibre.android.MapLibre (library initialisation).
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {
    private static MapLibre instance;

    public static synchronized MapLibre getInstance(Context context) {
        if (instance == null) instance = new MapLibre();
        return instance;
    }
}
