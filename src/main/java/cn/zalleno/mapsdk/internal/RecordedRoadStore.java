/*
 * save writes the route JSON into a recorded-roads directory under the service's files directory.
 * The file is named by the route's requestId, so a second save with the same id replaces the
 * first. The kind field is not read by save.
 */
package cn.zalleno.mapsdk.internal;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** Keeps each saved road recording as files/recorded-roads/<requestId>.json (the recorded routes list). */
public final class RecordedRoadStore {
    public final RoadRecordingService service;
    public final int kind;

    public RecordedRoadStore(RoadRecordingService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    public final void save(JSONObject route) throws IOException, JSONException {
        File directory = new File(service.getFilesDir(), "recorded-roads");
        // The IOException is raised only if the path is not a directory and mkdirs also fails.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("无法保存已录线路");
        }
        // getString throws JSONException when requestId is absent, before anything is written.
        RouteUtils.writeJsonAtomically(new File(directory, route.getString("requestId") + ".json"), route);
    }
}
