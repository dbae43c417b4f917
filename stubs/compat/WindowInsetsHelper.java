// Stand-in for androidx.core.view.ViewCompat's per-view map (sViewPropertyAnimatorMap-style static).
package compat;

import java.util.WeakHashMap;

public final class WindowInsetsHelper {
    public static WeakHashMap viewMap = new WeakHashMap();
}
