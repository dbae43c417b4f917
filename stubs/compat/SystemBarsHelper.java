// Stand-in for androidx.core.view.WindowCompat.setDecorFitsSystemWindows (API 30 path).
package compat;

import android.view.Window;

public final class SystemBarsHelper {
    public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
        window.setDecorFitsSystemWindows(decorFitsSystemWindows);
    }
}
