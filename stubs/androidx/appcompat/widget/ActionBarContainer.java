// Stand-in for androidx.appcompat.widget.ActionBarContainer with its background fields.
package androidx.appcompat.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;

public class ActionBarContainer extends FrameLayout {
    public boolean mIsSplit;
    public boolean mIsStacked;
    public Drawable mBackground;
    public Drawable mSplitBackground;
    public Drawable mStackedBackground;

    public ActionBarContainer(Context context) {
        // The backgrounds stay null; appcompat's constructor reads them from theme attributes.
        super(context);
    }
}
