/*
 * Creation extras that start as a copy of another set's entries, or of EmptyExtras.EMPTY when none
 * is given.
 */
package app.viewmodel.creation;

public final class MutableCreationExtras extends CreationExtras {
    public MutableCreationExtras() {
        this(EmptyExtras.EMPTY);
    }

    public MutableCreationExtras(CreationExtras initialExtras) {
        this.a.putAll(initialExtras.a);
    }
}
