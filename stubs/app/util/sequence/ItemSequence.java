// Stand-in for kotlin.sequences.Sequence.
package app.util.sequence;

import java.util.Iterator;

public interface ItemSequence {
    Iterator iterator();
}
