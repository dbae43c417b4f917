/*
 * Finds Throwable's public addSuppressed(Throwable) method once by reflection when the class
 * loads. It keeps the method in addSuppressedMethod, or null when no such method exists, so
 * callers can check for it before invoking it.
 */
package support.throwable;

import java.lang.reflect.Method;
import java.util.Objects;

public abstract class ThrowableSupport {
    public static final Method addSuppressedMethod;

    static {
        Method obj;
        Method[] methods = Throwable.class.getMethods();
        int length = methods.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                obj = null;
                break;
            }
            Method th = methods[i];
            if (Objects.equals(th.getName(), "addSuppressed")) {
                Class<?>[] parameterTypes = th.getParameterTypes();
                // Only a single-parameter overload whose parameter type is exactly Throwable is
                // accepted, and the first match ends the scan.
                Class<?> cls = parameterTypes.length == 1 ? parameterTypes[0] : null;
                if (cls != null && cls.equals(Throwable.class)) {
                    obj = th;
                    break;
                }
            }
            i++;
        }
        addSuppressedMethod = obj;
        // Scans for getSuppressed; the result is not kept.
        int i2 = 0;
        while (true) {
            if (i2 >= length) {
                break;
            }
            if (Objects.equals(methods[i2].getName(), "getSuppressed")) {
                break;
            }
            i2++;
        }
    }
}
