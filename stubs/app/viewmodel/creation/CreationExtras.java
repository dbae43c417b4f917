// Stand-in for androidx.lifecycle.viewmodel.CreationExtras (a is its map).
package app.viewmodel.creation;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CreationExtras {
    public final Map a = new LinkedHashMap();
}
