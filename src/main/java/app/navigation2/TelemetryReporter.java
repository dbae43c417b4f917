/*
 * Collects telemetry JSON objects in an in-memory list. report and log both go through the
 * synchronized record, and log builds its line with event, which stamps a type and the current
 * wall-clock milliseconds.
 */
package app.navigation2;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/** Buffers the navigation telemetry lines of one session; fix counters are reset by the runtime tick. */
public final class TelemetryReporter {
    public int received, accepted;
    public final HashMap<String, Integer> rejections = new HashMap<>();
    public final ArrayList<JSONObject> lines = new ArrayList<>();

    public static JSONObject event(String type) throws JSONException {
        return new JSONObject().put("type", type).put("time", System.currentTimeMillis());
    }

    public synchronized void record(JSONObject line) {
        lines.add(line);
    }

    public void report(JSONObject line) {
        record(line);
    }

    /**
     * A JSONException while building the line drops that line, and nothing is recorded.
     */
    public void log(String key, String value) {
        try {
            record(event("log").put("key", key).put("value", value));
        } catch (JSONException e) {
        }
    }
}
