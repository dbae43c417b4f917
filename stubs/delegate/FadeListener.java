// Stand-in for appcompat's ViewPropertyAnimatorListenerAdapter (kind 2: hides the action-mode view when the fade ends).
package delegate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import app.routing.RouteEngine;

public final class FadeListener extends AnimatorListenerAdapter {
    public final int kind;
    public final RouteEngine owner;

    public FadeListener(int kind, RouteEngine owner) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * Skips appcompat's popup dismissal, killMode and insets request.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        ActivityDelegate delegate = (ActivityDelegate) owner.owner;
        delegate.actionModeView.setVisibility(View.GONE);
        delegate.fadeAnim = null;
    }
}
