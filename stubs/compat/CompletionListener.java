// Stand-in for androidx.core.view.WindowInsetsControllerCompat's API 30 light-bars setter.
package compat;

import android.view.WindowInsetsController;

public final class CompletionListener {
    /**
     * Sets light status and navigation bars in one call, unlike the compat class's separate
     * setters.
     */
    public static void setSystemBarsAppearance(WindowInsetsController controller, int appearance) {
        controller.setSystemBarsAppearance(appearance, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
