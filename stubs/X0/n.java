// Stand-in for an okhttp Function0 lambda (R8 name n): kind 0 returns the peer certificate list.
package X0;

import java.util.List;

public final class n {
    public final int a;
    public final List b;

    public n(int kind, List list) {
        this.a = kind;
        this.b = list;
    }
}
