/*
 * Deletes a file, ignoring the result. Mode 0 deletes the plain file, and any other mode deletes
 * through AtomicFile, which also removes its backup file.
 */
package cn.zalleno.mapsdk.internal;

import android.util.AtomicFile;

import java.io.File;

public final class FileDeleteTask implements Runnable {
    public final int mode;
    public final File file;

    public FileDeleteTask(File file, int mode) {
        this.mode = mode;
        this.file = file;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.file.delete();
                return;
            default:
                new AtomicFile(this.file).delete();
                return;
        }
    }
}
