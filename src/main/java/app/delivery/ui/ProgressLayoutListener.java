package app.delivery.ui;

import android.view.View;

/** Keeps the trip progress bar scaling from its bottom edge each time it is laid out. */
public final class ProgressLayoutListener implements View.OnLayoutChangeListener {
    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        view.setPivotX((right - left) / 2f);
        view.setPivotY(bottom - top);
    }
}
