// Stand-in for androidx.lifecycle.ViewModel (R8 name Q_2): b() is onCleared().
package androidx.lifecycle;

public abstract class Q_2 {
    public void b() {
    }
}
