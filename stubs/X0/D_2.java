// Stand-in for okhttp3.TlsVersion.Companion (R8 name D_2): a() is forJavaName.
package X0;

public final class D_2 {
    public static E_2 a(String javaName) {
        return new E_2(javaName);
    }
}
