// Stand-in for androidx.core.app.ActivityRecreator's reflection handles.
package recreate;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public final class ActivityRestarter {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Class activityThreadClass = classOrNull("android.app.ActivityThread");
    public static final Field mainThreadField = fieldOrNull("mMainThread");
    public static final Field tokenField = fieldOrNull("mToken");
    public static final Method performStopMethod = methodOrNull("performStopActivity", IBinder.class, boolean.class, String.class);
    public static final Method performStopLegacyMethod = methodOrNull("performStopActivity", IBinder.class, boolean.class);
    /**
     * Looked up on every API level in this stub, whereas ActivityRecreator fetches
     * requestRelaunchActivity only on API 26 and 27 and leaves it null on all others.
     */
    public static final Method requestRelaunchMethod = methodOrNull("requestRelaunchActivity", IBinder.class, List.class, List.class,
            int.class, boolean.class, Configuration.class, Configuration.class, boolean.class, boolean.class);

    private static Class classOrNull(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Field fieldOrNull(String name) {
        try {
            Field field = Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Method methodOrNull(String name, Class... types) {
        try {
            Method method = activityThreadClass.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method;
        } catch (Throwable t) {
            return null;
        }
    }
}
