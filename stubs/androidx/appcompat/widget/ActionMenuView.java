// Stand-in for androidx.appcompat.widget.ActionMenuView: t is its presenter (mPresenter).
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.LinearLayout;

import app.widget.OverflowPresenter;

public class ActionMenuView extends LinearLayout {
    public OverflowPresenter t;

    public ActionMenuView(Context context) {
        super(context);
    }
}
