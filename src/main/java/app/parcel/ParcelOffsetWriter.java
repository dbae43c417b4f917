/*
 * Writes and seeks keyed entries inside a Parcel. Each entry starts with an int size, first
 * written as 0, followed by an int key; the size is filled in when the next header is written.
 * skipToKey walks these headers from position to endPosition, and openSubSection returns a nested
 * writer over the entry that was found, sharing the three caches.
 */
package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import app.cache.CacheMap;
import app.delivery.ui.Strings;

public final class ParcelOffsetWriter extends DistanceKeyExtractor {
    public final Parcel parcel;
    public final int startPosition;
    public final int endPosition;
    public int position;
    public final String prefix;
    public final SparseIntArray offsets = new SparseIntArray();
    public int currentEntryKey = -1;
    public int entryKey = -1;

    public ParcelOffsetWriter(Parcel parcel) {
        // Covers the parcel from its current data position to its data size, with an empty prefix
        // and fresh caches.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new CacheMap(), new CacheMap(), new CacheMap());
    }

    public ParcelOffsetWriter(
            Parcel parcel,
            int startPosition,
            int endPosition,
            String prefix,
            CacheMap readCache,
            CacheMap writeCache,
            CacheMap classCache
    ) {
        super(readCache, writeCache, classCache);
        this.parcel = parcel;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.position = startPosition;
        this.prefix = prefix;
    }

    @Override
    public ParcelOffsetWriter openSubSection() {
        int source = parcel.dataPosition();
        // Before any skip, the section runs to endPosition; after skipToKey, position is the next
        // entry's header, so the sub-section ends where the found entry ends.
        int sectionPosition = position == startPosition ? endPosition : position;
        return new ParcelOffsetWriter(
                parcel,
                source,
                sectionPosition,
                Strings.appendBoth(new StringBuilder(), prefix, "  "),
                this.readCache,
                this.writeCache,
                this.classCache
        );
    }

    @Override
    public boolean skipToKey(int key) {
        while (position < endPosition) {
            if (entryKey == key) return true;
            // Keys compare as decimal strings, so entries must be written in that order: with key
            // 10 and entryKey 9, "9" sorts after "10" and the search stops with false.
            if (String.valueOf(entryKey).compareTo(String.valueOf(key)) > 0) return false;
            parcel.setDataPosition(position);
            int entrySize = parcel.readInt();
            entryKey = parcel.readInt();
            // Move to the next entry's header. The size covers the whole entry; a size still at
            // its zero placeholder means the entry runs to the end of the section.
            position += entrySize > 0 ? entrySize : endPosition - position;
        }
        return entryKey == key;
    }

    @Override
    public void writeEntryHeader(int key) {
        if (currentEntryKey >= 0) {
            int start = offsets.get(currentEntryKey);
            int end = parcel.dataPosition();
            parcel.setDataPosition(start);
            // The size is measured from the start of the header, so it includes the 8 header bytes
            // and position + size lands on the next header.
            parcel.writeInt(end - start);
            parcel.setDataPosition(end);
        }
        currentEntryKey = key;
        offsets.put(key, parcel.dataPosition());
        parcel.writeInt(0);
        parcel.writeInt(key);
    }
}
