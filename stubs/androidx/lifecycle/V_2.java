// Stand-in for androidx.lifecycle.ViewModelStore (R8 name V_2): a maps keys to view models.
package androidx.lifecycle;

import java.util.LinkedHashMap;

public class V_2 {
    public final LinkedHashMap<String, Q_2> a = new LinkedHashMap<>();
}
