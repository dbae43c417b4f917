package app.navigation2;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** File persistence of the navigation service: whole files written atomically. */
public final class FileStore {
    public static void write(Context context, File file, byte[] bytes) throws IOException {
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream out = atomic.startWrite();
        try {
            out.write(bytes);
            atomic.finishWrite(out);
        } catch (IOException e) {
            atomic.failWrite(out);
            throw e;
        }
    }

    public static byte[] read(Context context, File file) throws IOException {
        return new AtomicFile(file).readFully();
    }
}
