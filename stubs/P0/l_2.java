// Stand-in for kotlin.jvm.functions.Function1 (R8 name l_2): b() is invoke.
package P0;

public interface l_2 {
    Object b(Object value);
}
