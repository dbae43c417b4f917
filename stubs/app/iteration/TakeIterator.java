// Stand-in for kotlin.sequences.TakeSequence's iterator: yields at most count items of the source.
package app.iteration;

import app.util.sequence.TakeSequence;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class TakeIterator implements Iterator {
    public int left;
    public final Iterator iterator;

    public TakeIterator(TakeSequence sequence) {
        this.left = sequence.count;
        this.iterator = sequence.source.iterator();
    }

    @Override
    public boolean hasNext() {
        return left > 0 && iterator.hasNext();
    }

    @Override
    public Object next() {
        if (left == 0) {
            throw new NoSuchElementException();
        }
        left--;
        return iterator.next();
    }
}
