// Stand-in for okio.JvmOkio (R8 name m_2): a is its logger.
package k1;

import java.util.logging.Logger;

public final class m_2 {
    public static final Logger a = Logger.getLogger("okio.Okio");
}
