// Stand-in for androidx.core.view.ViewCompat.performReceiveContent (API 31 path); null means consumed.
package app.content;

import android.view.ContentInfo;
import android.view.View;

public final class ViewInputCompat {
    public static ContentRequestSpec performReceiveContent(View view, ContentRequestSpec payload) {
        ContentInfo info = new ContentInfo.Builder(payload.clip, payload.source)
                .setLinkUri(payload.linkUri).setExtras(payload.extras).build();
        return view.performReceiveContent(info) == null ? null : payload;
    }
}
