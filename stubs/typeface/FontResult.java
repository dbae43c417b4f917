// Stand-in for androidx.core.provider.FontRequestWorker.TypefaceResult.
package typeface;

import android.graphics.Typeface;

/**
 * These fields are public and writable, while androidx's TypefaceResult sets its fields once, in
 * its constructors.
 */
public class FontResult {
    public int resultCode;
    public Typeface typeface;
}
