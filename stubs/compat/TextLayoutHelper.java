// Stand-in for an androidx.core.widget.TextViewCompat API 28 text-layout call (fallback line spacing).
package compat;

import android.widget.TextView;

public final class TextLayoutHelper {
    public static void enableLineBreaks(TextView view) {
        view.setFallbackLineSpacing(true);
    }
}
