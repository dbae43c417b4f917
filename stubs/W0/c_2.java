// Stand-in for kotlin.text.StringsKt (R8 name c_2): S() is contains.
package W0;

public final class c_2 {
    public static boolean S(String text, String other) {
        return text.contains(other);
    }
}
