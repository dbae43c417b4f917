// Stand-in for okhttp3.CipherSuite (R8 name i_2); b is its Companion, c() is forJavaName.
package X0;

public final class i_2 {
    public static final Companion b = new Companion();
    public final String a;

    public i_2(String javaName) {
        this.a = javaName;
    }

    public static final class Companion {
        public i_2 c(String javaName) {
            return new i_2(javaName);
        }
    }
}
