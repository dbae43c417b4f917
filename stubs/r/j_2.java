// Stand-in for androidx.core.app.AppOpsManagerCompat.Api29Impl (R8 name j_2).
package r;

import android.app.AppOpsManager;
import android.content.Context;

public final class j_2 {
    public static AppOpsManager c(Context context) {
        return context.getSystemService(AppOpsManager.class);
    }

    /**
     * A null appOps throws here, while androidx returns MODE_ERRORED instead.
     */
    public static int a(AppOpsManager appOps, String op, int uid, String packageName) {
        return appOps.checkOpNoThrow(op, uid, packageName);
    }

    public static String b(Context context) {
        return context.getOpPackageName();
    }
}
