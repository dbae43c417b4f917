// Stand-in for androidx.emoji2.text.MetadataListReader: parseMetadata() is read(); the metadata stays a buffer.
package util;

import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;

public final class ThemeHelper {
    public static ByteBuffer parseMetadata(MappedByteBuffer buffer) {
        return buffer.duplicate();
    }
}
