// Stand-in for kotlin's sequence over an Iterable (asSequence).
package app.collections;

import app.util.sequence.ItemSequence;

import java.util.Iterator;

public final class SourceSequence implements ItemSequence {
    public final Iterable source;

    public SourceSequence(Iterable source) {
        this.source = source;
    }

    @Override
    public Iterator iterator() {
        return source.iterator();
    }
}
