// Stand-in for androidx.fragment.app.Fragment (used as a type only).
package androidx.fragment.app;

public class Fragment {
}
