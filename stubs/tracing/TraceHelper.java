// Stand-in for androidx.core.os.TraceCompat (its unused trace cookie).
package tracing;

public final class TraceHelper {
    public static int marker;
}
