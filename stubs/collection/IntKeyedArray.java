// Stand-in for androidx.collection.SparseArrayCompat (size and values only).
package collection;

public class IntKeyedArray {
    public int size;
    public Object[] values = new Object[10];
}
