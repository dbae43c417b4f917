// Stand-in for androidx.core.view.ViewCompat: performReceiveContent (API 31 path; null means consumed)
// and setOnApplyWindowInsetsListener.
package app.content;

import android.view.ContentInfo;
import android.view.View;

import app.view.ThemeChangeListener;
import app.view.ViewInsets;

public final class ViewInputCompat {
    public static ContentRequestSpec performReceiveContent(View view, ContentRequestSpec payload) {
        ContentInfo info = new ContentInfo.Builder(payload.clip, payload.source)
                .setLinkUri(payload.linkUri).setExtras(payload.extras).build();
        // Any leftover content returns the whole payload; ViewCompat instead wraps the platform's
        // remaining part.
        return view.performReceiveContent(info) == null ? null : payload;
    }

    public static void setInsetsListener(View view, ThemeChangeListener listener) {
        view.setOnApplyWindowInsetsListener(listener == null ? null
                : (v, insets) -> listener.applyWindowInsets(v, new ViewInsets(insets)).insets);
    }
}
