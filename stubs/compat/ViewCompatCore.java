// Stand-in for androidx.core.view.ViewCompat.animate and its per-view animator map.
package compat;

import android.view.View;

import java.util.WeakHashMap;

public final class ViewCompatCore {
    public static WeakHashMap<View, ViewAnimator> animators = new WeakHashMap<>();

    public static ViewAnimator animate(View view) {
        ViewAnimator animator = animators.get(view);
        if (animator == null) {
            animator = new ViewAnimator(view);
            animators.put(view, animator);
        }
        return animator;
    }
}
