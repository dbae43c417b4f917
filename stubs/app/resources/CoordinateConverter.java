// Stand-in for androidx.appcompat.content.res.AppCompatResources.getColorStateList.
package app.resources;

import android.content.Context;
import android.content.res.ColorStateList;

public final class CoordinateConverter {
    public static ColorStateList getColorStateList(Context context, int resId) {
        return context.getColorStateList(resId);
    }
}
