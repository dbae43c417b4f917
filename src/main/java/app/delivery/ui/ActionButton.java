package app.delivery.ui;

import android.content.Context;
import android.widget.Button;

/** Plain button of the delivery cards and navigation panel. */
public final class ActionButton extends Button {
    public ActionButton(Context context) {
        super(context);
    }
}
