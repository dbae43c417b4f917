// Stand-in for androidx.appcompat.widget.TooltipCompatHandler (R8 name h1_2): k = pending, l = active handler.
package app.offline;

import android.view.View;

public final class h1_2 {
    public static h1_2 k;
    public static h1_2 l;
    public final View a;
    public final CharSequence text;

    public h1_2(View view, CharSequence text) {
        this.a = view;
        this.text = text;
        view.setOnLongClickListener(v -> {
            l = this;
            return true;
        });
    }

    public static void b(h1_2 handler) {
        k = handler;
    }

    /** Hides the tooltip. */
    public void a() {
        if (l == this) {
            l = null;
        }
    }
}
