// Stand-in for androidx.appcompat.widget.ResourceManagerInternal (drawables and tint filters).
package app.offline;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public final class GeoUtil {
    /**
     * Plain context lookup, without AppCompat's tinting or caching.
     */
    public Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }

    public static PorterDuffColorFilter createColorFilter(int color, PorterDuff.Mode mode) {
        return new PorterDuffColorFilter(color, mode);
    }
}
