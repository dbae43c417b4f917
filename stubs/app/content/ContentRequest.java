// Stand-in for androidx.core.view.ContentInfoCompat.BuilderCompat.
package app.content;

import android.net.Uri;
import android.os.Bundle;

public interface ContentRequest {
    void setLinkUri(Uri linkUri);

    void setExtras(Bundle extras);

    ContentRequestSpec build();
}
