// Stand-in for a library PriorityQueue factory.
package queue;

import java.util.Comparator;
import java.util.PriorityQueue;

public final class Queues {
    public static PriorityQueue newPriorityQueue(Comparator comparator) {
        return new PriorityQueue(11, comparator);
    }
}
