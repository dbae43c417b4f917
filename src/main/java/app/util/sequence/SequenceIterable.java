/*
 * Lets a sequence be used where an Iterable is needed, such as a for-each loop, by returning the
 * source's iterator on each call.
 */
package app.util.sequence;

import app.collections.SourceSequence;

import java.util.Iterator;

public final class SequenceIterable implements Iterable {
    public final ItemSequence source;

    public SequenceIterable(SourceSequence source) {
        this.source = source;
    }

    @Override
    public Iterator iterator() {
        return source.iterator();
    }
}
