// Stand-in for androidx.core.view.inputmethod.InputContentInfoCompat.Api25Impl over a platform InputContentInfo.
package app.tracking;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

/**
 * No releasePermission here, unlike androidx's Api25Impl.
 */
public final class InputContentInfoWrapper implements InputContentHost {
    public final InputContentInfo info;

    public InputContentInfoWrapper(Object info) {
        this.info = (InputContentInfo) info;
    }

    @Override
    public void requestPermission() {
        info.requestPermission();
    }

    @Override
    public Object getInputContentInfo() {
        return info;
    }

    @Override
    public ClipDescription getDescription() {
        return info.getDescription();
    }

    @Override
    public Uri getContentUri() {
        return info.getContentUri();
    }

    @Override
    public Uri getLinkUri() {
        return info.getLinkUri();
    }
}
