/*
 * Merges entries into a target map, typically via `Map.forEach`, so the first value stored for a
 * key is kept and later ones are ignored.
 */
package app.mapdata;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.json.JSONObject;

/** Copies entries into the target map without overwriting existing keys. */
public final class PutIfAbsentConsumer implements BiConsumer<String, JSONObject> {
        public final Map<String, JSONObject> target;

        public PutIfAbsentConsumer(LinkedHashMap<String, JSONObject> target) {
                this.target = target;
        }

        @Override
        public void accept(String key, JSONObject block) {
                // Only a missing key, or one mapped to null, receives the new block.
                target.putIfAbsent(key, block);
        }

}
