/*
 * Intercepts an input method's content commits and offers them to the adapter's commitInputContent
 * first. On API 25 and up, non-null content info is wrapped before being offered. The call is
 * forwarded to the wrapped connection only when the adapter returns false.
 */
package app.tracking;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import cn.zalleno.mapsdk.internal.MarkerIcon;

public final class ContentCommitConnection extends InputConnectionWrapper {
    public final DispatchAdapter adapter;

    public ContentCommitConnection(InputConnection inputConnection, DispatchAdapter dispatchAdapter) {
        // Passing false makes the wrapper non-mutable, so the connection given here stays the one
        // that unhandled calls are forwarded to.
        super(inputConnection, false);
        this.adapter = dispatchAdapter;
    }

    @Override
    public final boolean commitContent(InputContentInfo inputContentInfo, int i, Bundle bundle) {
        MarkerIcon contentInfoCompat;
        if (inputContentInfo == null) {
            contentInfoCompat = null;
        } else if (Build.VERSION.SDK_INT < 25) {
            contentInfoCompat = null;
        } else {
            contentInfoCompat = new MarkerIcon(5, new InputContentInfoWrapper(inputContentInfo));
        }
        if (this.adapter.commitInputContent(contentInfoCompat, i, bundle)) {
            return true;
        }
        return super.commitContent(inputContentInfo, i, bundle);
    }
}
