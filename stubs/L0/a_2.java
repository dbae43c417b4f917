// Stand-in for Kotlin's platform SDK-version holder (R8 name a_2).
package L0;

import android.os.Build;

public final class a_2 {
    public static final Integer a = Build.VERSION.SDK_INT;
}
