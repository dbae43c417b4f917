// Stand-in for androidx.appcompat.app.AppCompatDelegateImpl's action-mode fields.
package delegate;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;

import actions.ModeSession;

import compat.ViewAnimator;

public class ActivityDelegate {
    public ViewGroup subDecor;
    public Window window;
    public PopupWindow actionModePopup;
    public Runnable showActionModePopup;
    public View actionModeView;
    public ViewAnimator fadeAnim;
    public ModeSession actionMode;

    /** No back-invoked callback is registered here, so there is nothing to update. */
    public void updateBackCallbackState() {
    }
}
