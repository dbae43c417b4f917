// Stand-in for androidx.versionedparcelable.VersionedParcel (its three class caches and section hooks).
package app.parcel;

import app.cache.CacheMap;

public abstract class DistanceKeyExtractor {
    public final CacheMap readCache;
    public final CacheMap writeCache;
    public final CacheMap classCache;

    public DistanceKeyExtractor(CacheMap readCache, CacheMap writeCache, CacheMap classCache) {
        this.readCache = readCache;
        this.writeCache = writeCache;
        this.classCache = classCache;
    }

    public abstract DistanceKeyExtractor openSubSection();

    public abstract boolean skipToKey(int key);

    public abstract void writeEntryHeader(int key);
}
