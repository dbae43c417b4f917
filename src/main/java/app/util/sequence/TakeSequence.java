/*
 * A sequence limited to its first count items through TakeIterator; a negative count throws
 * IllegalArgumentException in the constructor, while zero is accepted.
 */
package app.util.sequence;

import app.iteration.TakeIterator;

import java.util.Iterator;

public final class TakeSequence implements ItemSequence {
    public final ItemSequence source;

    public final int count;

    public TakeSequence(ItemSequence source, int count) {
        this.source = source;
        this.count = count;
        if (count < 0) {
            String message = "count must be non-negative, but was " + count + ".";
            throw new IllegalArgumentException(message.toString());
        }
    }

    @Override
    public Iterator iterator() {
        return new TakeIterator(this);
    }
}
