// Stand-in for MapLibre Android's org.maplibre.android.annotations.IconFactory.
package org.maplibre.android.annotations;

import android.content.Context;
import android.graphics.Bitmap;

public final class IconFactory {
    private static IconFactory instance;
    private final float density;
    private int nextId;
    private Icon defaultMarker;

    private IconFactory(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public static synchronized IconFactory getInstance(Context context) {
        if (instance == null) instance = new IconFactory(context.getApplicationContext());
        return instance;
    }

    public Icon defaultMarker() {
        // A blank transparent 27 by 36 dp bitmap, unlike MapLibre, which loads its bundled marker
        // drawable.
        if (defaultMarker == null) {
            defaultMarker = fromBitmap(Bitmap.createBitmap(
                    Math.round(27 * density), Math.round(36 * density), Bitmap.Config.ARGB_8888));
        }
        return defaultMarker;
    }

    public Icon fromBitmap(Bitmap bitmap) {
        return new Icon("com.maplibre.icons.icon_" + ++nextId, bitmap);
    }
}
