// Stand-in for androidx.core.view.inputmethod.InputContentInfoCompat.InputContentInfoCompatImpl.
package app.tracking;

import android.content.ClipDescription;
import android.net.Uri;

/**
 * Lacks releasePermission, which the androidx impl interface also declares.
 */
public interface InputContentHost {
    void requestPermission();

    Object getInputContentInfo();

    ClipDescription getDescription();

    Uri getContentUri();

    Uri getLinkUri();
}
