// Stand-in for androidx.core.widget.ListViewAutoScrollHelper (AutoScrollHelper state).
package app.util.task;

import android.view.View;
import android.widget.ListView;

public class ListAutoScroller {
    public boolean animating;
    public boolean needsReset;
    public boolean needsCancel;
    public final ScrollRamp ramp = new ScrollRamp();
    public final View targetView;
    public final ListView listView;

    public ListAutoScroller(ListView listView) {
        this.targetView = listView;
        this.listView = listView;
    }

    public boolean shouldAnimate() {
        return ramp.velocity != 0 && listView.canScrollList(ramp.velocity > 0 ? 1 : -1);
    }
}
