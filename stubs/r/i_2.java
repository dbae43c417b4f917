// Stand-in for androidx.core.app.AppOpsManagerCompat.Api23Impl (R8 name i_2).
package r;

import android.app.AppOpsManager;
import android.content.Context;

public final class i_2 {
    public static String d(String permission) {
        return AppOpsManager.permissionToOp(permission);
    }

    public static <T> T a(Context context, Class<T> serviceClass) {
        return context.getSystemService(serviceClass);
    }

    public static int c(AppOpsManager appOps, String op, String packageName) {
        return appOps.noteProxyOpNoThrow(op, packageName);
    }
}
