// Stand-in for kotlin.collections.EmptyList (R8 name l_2): a is the instance.
package I0;

import java.util.Collections;
import java.util.List;

public final class l_2 {
    public static final List a = Collections.emptyList();
}
