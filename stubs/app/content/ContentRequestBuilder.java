// Stand-in for androidx.core.view.ContentInfoCompat.BuilderCompatImpl.
package app.content;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;

/**
 * clip and source stay null and 0 unless assigned; androidx's builder takes both in its
 * constructor.
 */
public final class ContentRequestBuilder implements ContentRequest {
    public ClipData clip;
    public int source;
    public Uri linkUri;
    public Bundle extras;

    @Override
    public void setLinkUri(Uri linkUri) {
        this.linkUri = linkUri;
    }

    @Override
    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    @Override
    public ContentRequestSpec build() {
        return new ContentRequestSpec(clip, source, linkUri, extras);
    }
}
