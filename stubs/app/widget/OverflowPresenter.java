// Stand-in for androidx.appcompat.widget.ActionMenuPresenter.
package app.widget;

public class OverflowPresenter {
    public boolean overflowShowing;

    /**
     * Always opens and returns true, unlike appcompat, which can return false.
     */
    public boolean showOverflowMenu() {
        overflowShowing = true;
        return true;
    }
}
