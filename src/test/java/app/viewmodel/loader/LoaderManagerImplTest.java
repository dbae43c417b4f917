/*
 * Builds two LoaderManagerImpl instances on one store and checks that the second reuses the entry
 * the first put in store.a under the default key.
 */
package app.viewmodel.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import androidx.lifecycle.Q_2;
import androidx.lifecycle.V_2;

import org.junit.Test;

public class LoaderManagerImplTest {

    @Test
    public void aSecondLoaderManagerOnTheSameStoreGetsTheStoredViewModel() {
        V_2 store = new V_2();
        new LoaderManagerImpl(null, store);
        Q_2 first = store.a.get("androidx.lifecycle.ViewModelProvider.DefaultKey:app.viewmodel.loader.ExtrasViewModel");
        // A size of 1 with the same entry shows the second manager found the stored value rather
        // than adding another.
        new LoaderManagerImpl(null, store);
        assertEquals(1, store.a.size());
        assertSame(first, store.a.values().iterator().next());
    }
}
