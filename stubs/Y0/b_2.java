// Stand-in for okhttp3.internal.Util (R8 name b_2): j() is immutableListOf.
package Y0;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class b_2 {
    public static List j(Object[] elements) {
        return Collections.unmodifiableList(Arrays.asList(elements.clone()));
    }
}
