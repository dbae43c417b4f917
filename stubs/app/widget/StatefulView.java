// Stand-in for androidx.appcompat.widget.DropDownListView (pendingState = pending hover runnable).
package app.widget;

import android.content.Context;
import android.view.View;

public class StatefulView extends View {
    public Object pendingState;

    public StatefulView(Context context) {
        super(context);
    }

    /**
     * Ignores pendingState and only calls super, unlike DropDownListView.
     */
    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
    }
}
