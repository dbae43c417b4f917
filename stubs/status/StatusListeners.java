// Stand-in for the library type check R8 left on each registered status listener; every object passes.
package status;

public final class StatusListeners {
    public static void verify(Object listener) {
    }
}
