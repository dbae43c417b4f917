package app.navigation2;

import app.offline.OfflineRouteCache;

import java.io.File;
import java.io.FileFilter;

/** Accepts the other routes' corridor directories, for the fallback tile search. */
public final class CacheDirFilter implements FileFilter {
    public final OfflineRouteCache cache;

    public CacheDirFilter(OfflineRouteCache cache) {
        this.cache = cache;
    }

    @Override
    public boolean accept(File file) {
        return file.isDirectory() && !file.equals(cache.content);
    }
}
