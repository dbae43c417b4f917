// Stand-in for androidx.core.provider.FontsContractCompat.FontRequestCallback.
package fonts;

import android.graphics.Typeface;

public interface FontCallback {
    void onTypefaceRetrieved(Typeface typeface);

    void onTypefaceRequestFailed(int reason);
}
