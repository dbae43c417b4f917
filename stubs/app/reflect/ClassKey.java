// Stand-in for kotlin.jvm.internal.ClassReference (a class used as a lookup key).
package app.reflect;

public final class ClassKey {
    public final Class type;

    public ClassKey(Class type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ClassKey && ((ClassKey) other).type == type;
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }
}
