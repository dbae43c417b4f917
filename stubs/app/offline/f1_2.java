// Stand-in for androidx.appcompat.widget.TooltipCompat.Api26Impl (R8 name f1_2).
package app.offline;

import android.view.View;

public final class f1_2 {
    public static void a(View view, CharSequence text) {
        view.setTooltipText(text);
    }
}
