// Stand-in for androidx.lifecycle.ProcessLifecycleOwner (R8 name F_2): started/resumed counters, sent flags, registry f.
package androidx.lifecycle;

public class F_2 {
    public int a;
    public int b;
    public boolean c = true;
    public boolean d = true;
    public final Registry f = new Registry();

    // Stand-in for androidx.lifecycle.LifecycleRegistry: e() is handleLifecycleEvent.
    public static final class Registry {
        public n last;

        public void e(n event) {
            last = event;
        }
    }
}
