// Stand-in for androidx.emoji2.text.UnprecomputeTextOnModificationSpannable (R8 name B_2).
package androidx.emoji2.text;

import android.text.Spannable;

public class B_2 {
    public final Spannable a;

    public B_2(Spannable text) {
        this.a = text;
    }

    /**
     * Forwards directly, without emoji2's precomputed-text copy.
     */
    public void setSpan(Object span, int start, int end, int flags) {
        a.setSpan(span, start, end, flags);
    }
}
