// Stand-in for kotlin.jvm.internal.Intrinsics.checkNotNull.
package app.checks;

public final class Checks {
    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
