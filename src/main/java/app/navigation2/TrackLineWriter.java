/*
 * Each write opens the file in append mode, writes the JSON text plus a newline as UTF-8, and
 * closes it, so the file holds one object per line.
 */
package app.navigation2;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/** Appends JSON lines to one track file. */
public final class TrackLineWriter {
    public final File file;

    public TrackLineWriter(File file) {
        this.file = file;
    }

    public void write(JSONObject line) {
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write((line.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // I/O failures reach the caller as unchecked exceptions wrapping the original
            // IOException.
            throw new UncheckedIOException(e);
        }
    }
}
