/*
 * Holds what is needed to load a pack asset: an executor, a result callback, the asset path, a
 * cache directory and a signature byte array chosen by SDK level. openAssetFile opens an asset and
 * reports compressed-asset failures to the callback. postResult delivers an indexed result to the
 * callback through the executor.
 */
package app.tasks;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class PackFileLoader {
    public final Executor executor;
    public final PackCallback callback;
    public final String assetPath;
    public final byte[] signature;
    public final File cacheDir;
    public boolean closed = false;
    public CachedResult[] pendingChunks;
    public byte[] chunkBuffer;

    public PackFileLoader(AssetManager assetManager, Executor executor, PackCallback callback, String assetPath, File cacheDir) {
        this.executor = executor;
        this.callback = callback;
        this.assetPath = assetPath;
        this.cacheDir = cacheDir;
        byte[] signature = null;
        int sdkInt = Build.VERSION.SDK_INT;
        // Levels 24 through 34 map to one of five tables, with neighbouring levels sharing one;
        // for example, API 29 uses the API_28 table, and any level outside 24..34 leaves the
        // signature null.
        if (sdkInt >= 24 && sdkInt <= 34) {
            switch (sdkInt) {
                case 24:
                case 25:
                    signature = SignatureTable.API_24;
                    break;
                case 26:
                    signature = SignatureTable.API_26;
                    break;
                case 27:
                    signature = SignatureTable.API_27;
                    break;
                case 28:
                case 29:
                case 30:
                    signature = SignatureTable.API_28;
                    break;
                case 31:
                case 32:
                case 33:
                case 34:
                    signature = SignatureTable.API_31;
                    break;
            }
        }
        this.signature = signature;
    }

    public final FileInputStream openAssetFile(AssetManager assetManager, String str) throws IOException {
        try {
            return assetManager.openFd(str).createInputStream();
        } catch (FileNotFoundException e) {
            String message = e.getMessage();
            if (message != null && message.contains("compressed")) {
                this.callback.onPackError();
            }
            return null;
        }
    }

    public final void postResult(int i, Serializable serializable) {
        // Wraps the result in a type 0 PendingTask, so onPackResult runs wherever the executor
        // runs it, not on the caller's thread.
        this.executor.execute(new PendingTask(this, i, serializable, 0));
    }
}
