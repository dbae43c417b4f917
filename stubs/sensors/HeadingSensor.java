// Stand-in for androidx.emoji2.text.MetadataRepo (typeface plus emoji metadata).
package sensors;

import android.graphics.Typeface;

import java.nio.ByteBuffer;

public class HeadingSensor {
    public final Typeface typeface;
    public final ByteBuffer metadata;

    /**
     * Stores the buffer as given without reading it, unlike MetadataRepo, whose create factory
     * parses the emoji metadata list and builds a lookup tree from it.
     */
    public HeadingSensor(Typeface typeface, ByteBuffer metadata) {
        this.typeface = typeface;
        this.metadata = metadata;
    }
}
