// Stand-in for the offline street-payload store: one JSON file per key, read within a shared byte budget.
package street;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StreetView {
    public File payloadFile(String datasetDir, String key) {
        return new File(datasetDir, key.replace(':', '_') + ".json");
    }

    public JSONObject readPayload(File file, String datasetDir, int[] byteBudget) {
        long size = file.length();
        if (!file.isFile() || size > byteBudget[0]) {
            return null;
        }
        try {
            byteBudget[0] -= (int) size;
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }
}
