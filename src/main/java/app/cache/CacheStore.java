package app.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * On-disk JSON block cache, one directory per client identity under the app cache directory.
 * Blocks are stored under their version and under "latest" for revalidation by content hash.
 */
public final class CacheStore {
    public final File directory;

    public CacheStore(File cacheDir, String identityKey) {
        this.directory = new File(new File(cacheDir, "zalleno-map-blocks"), Integer.toHexString(String.valueOf(identityKey).hashCode()));
    }

    public String keyFor(String version, String tileKey) {
        return (version + "_" + tileKey).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * The stored block, or null when missing, unreadable, of another dataset version, or larger
     * than what is left of byteBudget (when given; the read size is taken from it).
     */
    public JSONObject read(String key, String expectedVersion, int[] byteBudget) {
        File file = new File(directory, key + ".json");
        if (!file.isFile() || byteBudget != null && file.length() > byteBudget[0]) return null;
        if (byteBudget != null) byteBudget[0] -= (int) file.length();
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            return expectedVersion == null || expectedVersion.equals(json.optString("datasetVersion")) ? json : null;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** Stores body under version and "latest", stamped with the validation time and offline stamp. */
    public void write(String version, String tileKey, JSONObject body, String stamp) {
        try {
            String text = new JSONObject(body.toString()).put("_validatedAt", System.currentTimeMillis())
                    .put("_offlineStamp", stamp).toString();
            directory.mkdirs();
            for (String key : new String[] { keyFor(version, tileKey), keyFor("latest", tileKey) }) {
                File temp = new File(directory, key + ".tmp");
                try (FileOutputStream out = new FileOutputStream(temp)) {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                }
                if (!temp.renameTo(new File(directory, key + ".json"))) temp.delete();
            }
        } catch (IOException | JSONException e) {
            // A block that cannot be stored is fetched again next time.
        }
    }
}
