package app.map;

import android.content.Context;

/**
 * Theme check hook run with a view's context before the view is styled. It needs nothing from the
 * context here, so it does nothing.
 */
public final class ContextHelper {
    public static void initialize(Context context) {
    }
}
