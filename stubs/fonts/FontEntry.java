// Stand-in for androidx.core.provider.FontsContractCompat.FontInfo (result code and font URI).
package fonts;

import android.net.Uri;

public class FontEntry {
    public int resultCode;
    public Uri uri;
}
