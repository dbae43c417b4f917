// Stand-in for androidx.lifecycle.viewmodel.CreationExtras.Empty.
package app.viewmodel.creation;

public final class EmptyExtras extends CreationExtras {
    public static final EmptyExtras EMPTY = new EmptyExtras();
}
