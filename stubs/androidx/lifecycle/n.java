// Stand-in for androidx.lifecycle.Lifecycle.Event (R8 name n).
package androidx.lifecycle;

public enum n {
    ON_PAUSE,
    ON_STOP
}
