// Stand-in for androidx.core.view.ViewPropertyAnimatorCompat over View.animate().
package compat;

import android.view.View;

import delegate.FadeListener;

public final class ViewAnimator {
    /**
     * Holds the view strongly, unlike the compat class's weak reference.
     */
    public final View view;

    public ViewAnimator(View view) {
        this.view = view;
    }

    public void cancel() {
        view.animate().cancel();
    }

    public ViewAnimator alpha(float value) {
        view.animate().alpha(value);
        return this;
    }

    public ViewAnimator setListener(FadeListener listener) {
        view.animate().setListener(listener);
        return this;
    }
}
