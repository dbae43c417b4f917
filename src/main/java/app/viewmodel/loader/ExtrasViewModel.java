/*
 * Keeps an IntKeyedArray store; b resets it, and the static defaultFactory is what
 * LoaderManagerImpl passes when requesting this view model.
 */
package app.viewmodel.loader;

import app.delivery.ui.Strings;

import androidx.lifecycle.Q_2;

import collection.IntKeyedArray;

import app.pool.ObjectPool;

public final class ExtrasViewModel extends Q_2 {
    public static final ObjectPool defaultFactory = new ObjectPool(9);
    public final IntKeyedArray store = new IntKeyedArray();

    @Override // androidx.lifecycle.Q_2
    public final void b() {
        IntKeyedArray array = this.store;
        int i = array.size;
        if (i > 0) {
            // Stored entries cannot be cleared; reaching here throws.
            Strings.requireNull(array.values[0]);
            throw null;
        }
        Object[] values = array.values;
        // With an empty store this loop runs zero times, and only size is reset.
        for (int i2 = 0; i2 < i; i2++) {
            values[i2] = null;
        }
        array.size = 0;
    }
}
