/*
 * Maps a File to its last-modified time in milliseconds, usable as a sort key. Any element that is
 * not a File throws ClassCastException.
 */
package cn.zalleno.mapsdk.internal;

import java.io.File;
import java.util.function.ToLongFunction;

public final class LastModifiedExtractor implements ToLongFunction<Object>{

    @Override
    public final long applyAsLong(Object element) {
        File file = (File) element;
        return file.lastModified();
    }
}
