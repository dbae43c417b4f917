// Stand-in for kotlin.jvm.internal.Intrinsics (R8 name g_2): d = checkNotNullExpressionValue, e = checkNotNullParameter.
package Q0;

public final class g_2 {
    public static void d(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    public static void e(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }
}
