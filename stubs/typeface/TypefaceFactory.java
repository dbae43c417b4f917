// Stand-in for androidx.core.graphics.TypefaceCompat's implementation: builds a Typeface from the first font's URI.
package typeface;

import android.content.Context;
import android.graphics.Typeface;
import android.os.ParcelFileDescriptor;

import fonts.FontEntry;

public class TypefaceFactory {
    public static final TypefaceFactory shared = new TypefaceFactory();

    public Typeface create(Context context, FontEntry[] fonts, int style) {
        // Ignores style and every font but fonts[0]; TypefaceCompat picks the closest style match.
        try (ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(fonts[0].uri, "r")) {
            return fd == null ? null : new Typeface.Builder(fd.getFileDescriptor()).build();
        } catch (Exception e) {
            return null;
        }
    }
}
