// Stand-in for androidx.core.content.res.ResourcesCompat.FontCallback.
package common;

import android.graphics.Typeface;

/**
 * Has no failure callback, unlike ResourcesCompat.FontCallback.
 */
public interface TypefaceHolder {
    void onTypefaceReady(Typeface typeface);
}
