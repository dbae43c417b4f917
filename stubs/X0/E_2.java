// Stand-in for okhttp3.TlsVersion (R8 name E_2).
package X0;

public final class E_2 {
    public static final Object Companion = new Object();
    public final String a;

    public E_2(String javaName) {
        this.a = javaName;
    }
}
