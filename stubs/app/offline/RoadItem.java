// Stand-in for androidx.appcompat.widget.ResourceManagerInternal's default tint mode (class also used as lock).
package app.offline;

import android.graphics.PorterDuff;

public final class RoadItem {
    public static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;
}
